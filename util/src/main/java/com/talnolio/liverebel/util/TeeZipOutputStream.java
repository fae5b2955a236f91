/*
 * Copies every byte written through it into a wrapped ZipOutputStream and into a second branch
 * stream, so the branch receives exactly the uncompressed data that callers pass to write. Entry
 * and archive operations such as putNextEntry, closeEntry, finish, setComment, setMethod and
 * setLevel go only to the wrapped stream, so the branch gets no zip framing. Calls are delegated
 * through getWrapped to the stream given to the constructor rather than to the state this class
 * inherits from ZipOutputStream.
 */
package com.talnolio.liverebel.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * OutputStream which can pipe the Zip output to some branch.
 * 
 * This class extends ZipOutputStream and has additional OutputStream to which
 * will be written everything in 'write' operation.
 * 
 */
public class TeeZipOutputStream extends ZipOutputStream {

  /**
   * Receives a copy of each write and is closed together with this stream.
   */
  protected OutputStream branch;

  public TeeZipOutputStream(ZipOutputStream out, OutputStream branch) {
    super(out);
    this.branch = branch;
  }

  public synchronized void write(byte[] b) throws IOException {
    // The wrapped stream is written first, so if it throws, the branch does not get these bytes.
    getWrapped().write(b);
    branch.write(b);
  }

  public synchronized void write(byte[] b, int off, int len) throws IOException {
    getWrapped().write(b, off, len);
    branch.write(b, off, len);
  }

  public synchronized void write(int b) throws IOException {
    getWrapped().write(b);
    branch.write(b);
  }

  public void flush() throws IOException {
    getWrapped().flush();
    branch.flush();
  }

  public void close() throws IOException {
    // The finally block closes the branch even when closing the zip stream fails.
    try {
      getWrapped().close();
    } finally {
      branch.close();
    }
  }

  public void putNextEntry(ZipEntry e) throws IOException {
    getWrapped().putNextEntry(e);
  }

  public void closeEntry() throws IOException {
    getWrapped().closeEntry();
  }

  private ZipOutputStream getWrapped() {
    // out is the field that FilterOutputStream sets from super(out), and the constructor only
    // accepts a ZipOutputStream, so the cast holds.
    return (ZipOutputStream) out;
  }

  public void setComment(String comment) {
    getWrapped().setComment(comment);
  }

  public void setMethod(int method) {
    getWrapped().setMethod(method);
  }

  public void setLevel(int level) {
    getWrapped().setLevel(level);
  }

  public void finish() throws IOException {
    getWrapped().finish();
  }

  protected void deflate() throws IOException {
    // X TODO call deflate using reflection if needed
    throw new RuntimeException("TODO call deflate using reflection if needed");
  }

  public int hashCode() {
    return getWrapped().hashCode();
  }

  public boolean equals(Object obj) {
    // Equality and hashCode both go to the wrapped stream, which keeps the two consistent with
    // each other.
    return obj == this || getWrapped().equals(obj);
  }

  protected Object clone() throws CloneNotSupportedException {
    // X TODO call clone using reflection if needed
    throw new RuntimeException("TODO call clone using reflection if needed");
  }

  public String toString() {
    return getClass().getSimpleName() + ": " + getWrapped().toString();
  }

  protected void finalize() throws Throwable {
  }

}
