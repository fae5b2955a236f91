/*
 * Stand-in for the host Java agent's SDK logger. log/trace/error lines go to the file named by
 * -Drebel.log.file (nowhere without it); trace lines only with -Drebel.log=trace. echo lines go to
 * the console as well.
 */
package org.zeroturnaround.javarebel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.talnolio.javarebel.ProductInfo;

public class Logger {

  private static PrintStream file;
  private static boolean opened;

  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  public Logger prefix(String name) {
    return new Logger(prefix + name + ": ");
  }

  public Logger productPrefix(String name) {
    return prefix(ProductInfo.getProductName() + "-" + name);
  }

  public boolean isEnabled() {
    return getFile() != null;
  }

  public boolean isTraceEnabled() {
    return "trace".equalsIgnoreCase(System.getProperty("rebel.log")) && isEnabled();
  }

  public void log(String message) {
    write(prefix + message, null);
  }

  public void trace(String message) {
    if (isTraceEnabled()) {
      log(message);
    }
  }

  public void error(Throwable t) {
    write(prefix + "ERROR", t);
  }

  public void errorTrace(Throwable t) {
    if (isTraceEnabled()) {
      error(t);
    }
  }

  public void errorEcho(Throwable t) {
    System.err.println(prefix + "ERROR " + t);
    t.printStackTrace();
    error(t);
  }

  public void echo() {
    echo("");
  }

  public void echo(String message) {
    System.out.println(prefix + message);
    log(message);
  }

  private static synchronized PrintStream getFile() {
    if (!opened) {
      opened = true;
      String name = System.getProperty("rebel.log.file");
      if (name != null) {
        try {
          file = new PrintStream(new FileOutputStream(name, true), true, "UTF-8");
        } catch (IOException e) {
          System.err.println("Could not open the log file " + name + ": " + e);
        }
      }
    }
    return file;
  }

  private static synchronized void write(String line, Throwable t) {
    PrintStream out = getFile();
    if (out != null) {
      out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + line);
      if (t != null) {
        t.printStackTrace(out);
      }
    }
  }
}
