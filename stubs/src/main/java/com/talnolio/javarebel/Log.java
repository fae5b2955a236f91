/*
 * Stand-in for the host Java agent's core log: the host's Logger (rebel.log.file) behind static
 * calls. dump writes a processed class to the folder named by -Drebel.dump.dir, when set.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class Log {

  private static Logger logger() {
    return LoggerFactory.getInstance();
  }

  public static void echo() {
    logger().echo();
  }

  public static void echo(String message) {
    logger().echo(message);
  }

  public static void echoPrefix(String message) {
    logger().echo(ProductInfo.getProductName() + ": " + message);
  }

  public static void log(String message) {
    logger().log(message);
  }

  public static void error(Throwable t) {
    logger().error(t);
  }

  public static void errorEcho(Throwable t) {
    logger().errorEcho(t);
  }

  public static boolean isTraceEnabled() {
    return logger().isTraceEnabled();
  }

  public static void dump(String className, byte[] bytecode) {
    String dir = System.getProperty("rebel.dump.dir");
    if (dir == null) {
      return;
    }
    File file = new File(dir, className.replace('.', '/') + ".class");
    file.getParentFile().mkdirs();
    try {
      FileOutputStream out = new FileOutputStream(file);
      try {
        out.write(bytecode);
      } finally {
        out.close();
      }
    } catch (IOException e) {
      error(e);
    }
  }
}
