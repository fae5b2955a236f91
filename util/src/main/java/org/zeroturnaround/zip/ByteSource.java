/*
 * Zip entry source backed by an in-memory byte array under the given path.
 */
package org.zeroturnaround.zip;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

public class ByteSource implements ZipEntrySource {
  private final String path;
  private final byte[] bytes;

  public ByteSource(String path, byte[] bytes) {
    this.path = path;
    // Cloned so later changes by the caller don't alter the entry; null stays null and yields a
    // null stream.
    this.bytes = bytes == null ? null : bytes.clone();
  }

  public String getPath() {
    return path;
  }

  public ZipEntry getEntry() {
    ZipEntry e = new ZipEntry(path);
    if (bytes != null) {
      e.setSize(bytes.length);
    }
    // Modification time is when getEntry is called, not when the source was made.
    e.setTime(System.currentTimeMillis());
    return e;
  }

  public InputStream getInputStream() throws IOException {
    if (bytes == null) {
      return null;
    } else {
      return new ByteArrayInputStream(bytes);
    }
  }

  @Override
  public String toString() {
    return "ByteSource[" + path + "]";
  }
}
