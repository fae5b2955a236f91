/*
 * Stand-in for the host Java agent's SDK: hands out the host's HostIntegration.
 */
package org.zeroturnaround.javarebel;

public class HostIntegrationFactory {

  private static final HostIntegration INSTANCE = new HostIntegration();

  public static HostIntegration getInstance() {
    return INSTANCE;
  }
}
