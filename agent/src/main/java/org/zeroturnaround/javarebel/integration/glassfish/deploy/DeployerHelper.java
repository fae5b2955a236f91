/*
 * Keeps one static GlassfishDeployer, set by code injected into createHost and read by
 * VirtualServerCBP's generated deploy.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

public class DeployerHelper {
  private static GlassfishDeployer deployer;

  public static void setDeployer(GlassfishDeployer deployer) {
    DeployerHelper.deployer = deployer;
  }

  public static GlassfishDeployer getDeployer() {
    return deployer;
  }
}
