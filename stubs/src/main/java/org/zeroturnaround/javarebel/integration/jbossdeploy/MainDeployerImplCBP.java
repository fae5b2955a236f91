/*
 * Stand-in for the host Java agent's own integration processor MainDeployerImplCBP, which
 * IntegrationPlugin registers for org.jboss.deployers.plugins.main.MainDeployerImpl. The host's
 * patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class MainDeployerImplCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
