package org.zeroturnaround.zip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * An entry whose contents are read from a file; it keeps the file's size and time.
 */
public class FileSource implements ZipEntrySource {
  private final String path;
  private final File file;

  public FileSource(String path, File file) {
    this.path = path;
    this.file = file;
  }

  public String getPath() {
    return path;
  }

  public ZipEntry getEntry() {
    ZipEntry e = new ZipEntry(path);
    e.setSize(file.length());
    e.setTime(file.lastModified());
    return e;
  }

  public InputStream getInputStream() throws IOException {
    return new BufferedInputStream(new FileInputStream(file));
  }
}
