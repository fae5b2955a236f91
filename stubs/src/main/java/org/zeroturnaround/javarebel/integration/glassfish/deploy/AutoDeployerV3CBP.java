/*
 * Stand-in for the host Java agent's own integration processor AutoDeployerV3CBP, which
 * IntegrationPlugin registers for org.glassfish.deployment.autodeploy.AutoDeployer. The host's
 * patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class AutoDeployerV3CBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
