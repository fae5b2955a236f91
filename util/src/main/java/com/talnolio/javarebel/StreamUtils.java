package com.talnolio.javarebel;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Stream helpers. None of them closes a stream it is given, except closeQuietly.
 */
public class StreamUtils {

  public static void copy(InputStream in, OutputStream out) throws IOException {
    IOUtils.copy(in, out);
  }

  public static byte[] readBytes(InputStream in) throws IOException {
    return IOUtils.toByteArray(in);
  }

  /**
   * A null encoding means the platform default.
   */
  public static String readString(InputStream in, String encoding) throws IOException {
    return IOUtils.toString(in, encoding);
  }

  /**
   * Closes the stream, if any; a failure to flush it is thrown.
   */
  public static void close(OutputStream out) throws IOException {
    if (out != null) {
      out.close();
    }
  }

  /**
   * Closes the stream, if any, and ignores a failure to close.
   */
  public static void closeQuietly(Closeable stream) {
    IOUtils.closeQuietly(stream);
  }
}
