/*
 * Exposes the tail of a readable regular file, from a byte offset to its end, as named content
 * with a length. The constructor checks the file and fixes the length once. Each call to
 * createInputStream opens a fresh stream positioned at the offset and wraps it in a
 * BoundedInputStream given that length.
 */
package com.talnolio.liverebel.common.remote.commands;

import com.talnolio.javarebel.LogFileContent;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BoundedFilePartSource
  implements LogFileContent
{
  private static final byte[] EMPTY = new byte[0];
  private final File file;
  private final String fileName;
  private final long offset;
  private final long length;

  public BoundedFilePartSource(File file, long offset)
    throws FileNotFoundException
  {
    if (!file.isFile()) throw new FileNotFoundException("File is not a normal file.");
    if (!file.canRead()) throw new FileNotFoundException("File is not readable.");
    this.file = file;
    this.fileName = file.getName();
    this.offset = offset;
    // The length is measured when the object is built and never goes negative: a 100-byte file
    // with offset 30 gives 70, and with offset 120 gives 0.
    this.length = Math.max(file.length() - offset, 0L);
  }

  public long getLength() {
    return this.length;
  }

  public String getFileName() {
    return this.fileName == null ? "noname" : this.fileName;
  }

  public InputStream createInputStream() throws IOException {
    // A zero length returns an in-memory empty stream, so the file is not opened at all.
    if (this.length == 0L) {
      return new ByteArrayInputStream(EMPTY);
    }
    FileInputStream is = new FileInputStream(this.file);
    is.skip(this.offset);
    return new BufferedInputStream(new BoundedInputStream(is, this.length));
  }

  public String toString()
  {
    return new StringBuffer().append("BoundedFilePartSource[").append(this.fileName).append(", ").append(this.offset).append(", ").append(this.length).append("]").toString();
  }
}
