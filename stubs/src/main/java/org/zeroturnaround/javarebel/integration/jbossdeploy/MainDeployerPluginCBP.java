/*
 * Stand-in for the host Java agent's own integration processor MainDeployerPluginCBP, which
 * IntegrationPlugin registers for
 * org.jboss.system.server.profileservice.deployers.MainDeployerPlugin. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class MainDeployerPluginCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
