/*
 * Stand-in for the host Java agent's own integration processor AbstractWebDeployerCBP, which
 * IntegrationPlugin registers for org.jboss.web.AbstractWebDeployer. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.jboss3;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class AbstractWebDeployerCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
