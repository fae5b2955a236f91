/*
 * Stand-in for the host Java agent's SDK file helper.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

  /** Copies a file, or a folder with all it holds. */
  public static void copyFile(File from, File to) throws IOException {
    File[] children = from.listFiles();
    if (children != null) {
      to.mkdirs();
      for (int i = 0; i < children.length; i++) {
        copyFile(children[i], new File(to, children[i].getName()));
      }
      return;
    }
    InputStream in = new FileInputStream(from);
    try {
      OutputStream out = new FileOutputStream(to);
      try {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
          out.write(buf, 0, n);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }
}
