/*
 * Stand-in for the host Java agent's core helpers.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.URL;

import org.zeroturnaround.javarebel.support.ResourceUtils;

public class RebelUtil {

  /** The agent's own jar. */
  public static File getRebelJarPath() {
    return getJarFileForClass(RebelUtil.class);
  }

  /** The jar (or class folder) the class was loaded from; null if none is known. */
  public static File getJarFileForClass(Class klass) {
    URL url = klass.getResource("/" + klass.getName().replace('.', '/') + ".class");
    if (url == null || !("jar".equals(url.getProtocol()) || "file".equals(url.getProtocol()))) {
      return null;
    }
    File file = ResourceUtils.getFile(url);
    if ("file".equals(url.getProtocol())) {
      for (int i = klass.getName().split("\\.").length; i > 0; i--) {
        file = file.getParentFile();
      }
    }
    return file;
  }

  /** Logs the throwable and gives it back as unchecked, for the caller to throw. */
  public static RuntimeException logAndRethrow(Throwable t) {
    Log.error(t);
    if (t instanceof Error) {
      throw (Error) t;
    }
    return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
  }
}
