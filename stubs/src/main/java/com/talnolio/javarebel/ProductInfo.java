/*
 * Stand-in for the host Java agent's product facts, as the agent is shipped: lr-agent.jar in
 * <home>/lib. The home is -Drebel.home when given.
 */
package com.talnolio.javarebel;

import java.io.File;

public class ProductInfo {

  public static String getProductName() {
    return "LiveRebel";
  }

  public static String getFilePrefix() {
    return "lr-agent";
  }

  /** null when -Drebel.home is not set. */
  public static File getHomeDir() {
    String home = System.getProperty("rebel.home");
    return home == null ? null : new File(home);
  }
}
