/*
 * Stand-in for the host Java agent's own integration processor NetbeansJarClassLoaderCBP, which
 * IntegrationPlugin registers for org.netbeans.JarClassLoader. The host's patch is not reproduced:
 * the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.netbeans;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class NetbeansJarClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
