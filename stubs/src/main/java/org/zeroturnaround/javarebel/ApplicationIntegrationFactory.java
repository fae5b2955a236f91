/*
 * Stand-in for the host Java agent's SDK: hands out the host's ApplicationIntegration.
 */
package org.zeroturnaround.javarebel;

public class ApplicationIntegrationFactory {

  private static final ApplicationIntegration INSTANCE = new ApplicationIntegration();

  public static ApplicationIntegration getInstance() {
    return INSTANCE;
  }
}
