/*
 * Stand-in for the host Java agent's own integration processor FelixModuleImplCBP, which
 * IntegrationPlugin registers for org.apache.felix.framework.searchpolicy.ModuleImpl,
 * org.apache.felix.framework.ModuleImpl. The host's patch is not reproduced: the class is left as
 * it is.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class FelixModuleImplCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
