/*
 * Stand-in for the host Java agent's SDK: hands out the host's Configuration.
 */
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {

  private static final Configuration INSTANCE = new Configuration();

  public static Configuration getInstance() {
    return INSTANCE;
  }
}
