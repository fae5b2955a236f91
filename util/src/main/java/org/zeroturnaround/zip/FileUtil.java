/*
 * Static helpers that copy between files and streams and pick an unused sibling file name.
 */
package org.zeroturnaround.zip;

import com.talnolio.javarebel.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Various internal file helper methods.
 */
final class FileUtil {

  private FileUtil(){
    super();
  }

  public static void copy(File file, OutputStream out) throws IOException {
    FileInputStream in = new FileInputStream(file);
    try {
      StreamUtils.copy(new BufferedInputStream(in), out);
    } finally {
      // Only the stream this method opened is closed; out stays open for the caller.
      StreamUtils.closeQuietly(in);
    }
  }

  public static void copy(InputStream in, File file) throws IOException {
    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
    try {
      StreamUtils.copy(in, out);
    } finally {
      // The caller's input stream is left open.
      StreamUtils.closeQuietly(out);
    }
  }

  public static File getTempFileFor(File file) {
    File dir = file.getParentFile();
    String fileBaseName = file.getName();

    // Tries suffixes from 0 upward: for a.zip with a.zip_0 present it returns a.zip_1. The file is
    // not created.
    int c = 0;
    File f;
    do {
      f = new File(dir, fileBaseName + "_" + (c++));
    } while (f.exists());
    return f;
  }  
}
