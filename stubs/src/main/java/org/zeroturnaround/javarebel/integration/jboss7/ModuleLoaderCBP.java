/*
 * Stand-in for the host Java agent's own integration processor ModuleLoaderCBP, which
 * IntegrationPlugin registers for org.jboss.modules.ModuleLoader. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ModuleLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
