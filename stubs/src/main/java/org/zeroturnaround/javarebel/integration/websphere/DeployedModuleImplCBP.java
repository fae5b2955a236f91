/*
 * Stand-in for the host Java agent's own integration processor DeployedModuleImplCBP, which
 * IntegrationPlugin registers for com.ibm.ws.runtime.component.DeployedModuleImpl. The host's patch
 * is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class DeployedModuleImplCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
