/*
 * Stand-in for the host Java agent's own integration processor JarFileClassLoaderCBP, which
 * IntegrationPlugin registers for org.apache.geronimo.kernel.classloader.JarFileClassLoader. The
 * host's patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.geronimo;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class JarFileClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
