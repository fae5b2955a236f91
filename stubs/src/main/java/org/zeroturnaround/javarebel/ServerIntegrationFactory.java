/*
 * Stand-in for the host Java agent's SDK: hands out the host's ServerIntegration.
 */
package org.zeroturnaround.javarebel;

public class ServerIntegrationFactory {

  private static final ServerIntegration INSTANCE = new ServerIntegration();

  public static ServerIntegration getInstance() {
    return INSTANCE;
  }
}
