/*
 * Stand-in for the host Java agent's SDK: hands out the host's Logger.
 */
package org.zeroturnaround.javarebel;

public class LoggerFactory {

  private static final Logger INSTANCE = new Logger("");

  public static Logger getInstance() {
    return INSTANCE;
  }
}
