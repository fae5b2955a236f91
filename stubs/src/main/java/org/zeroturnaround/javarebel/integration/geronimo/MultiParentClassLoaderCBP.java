/*
 * Stand-in for the host Java agent's own integration processor MultiParentClassLoaderCBP, which
 * IntegrationPlugin registers for org.apache.geronimo.kernel.config.MultiParentClassLoader. The
 * host's patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.geronimo;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class MultiParentClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
