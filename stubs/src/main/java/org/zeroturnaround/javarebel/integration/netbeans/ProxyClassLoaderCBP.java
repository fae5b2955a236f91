/*
 * Stand-in for the host Java agent's own integration processor ProxyClassLoaderCBP, which
 * IntegrationPlugin registers for org.netbeans.ProxyClassLoader. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.netbeans;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ProxyClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
