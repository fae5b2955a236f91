/*
 * Stand-in for the host Java agent's own integration processor CompoundClassLoaderCBP, which
 * IntegrationPlugin registers for com.ibm.ws.classloader.CompoundClassLoader. The host's patch is
 * not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class CompoundClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
