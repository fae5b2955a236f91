/*
 * Stand-in for the host Java agent's own integration processor ConcurrentClassLoaderCBP, which
 * IntegrationPlugin registers for org.jboss.modules.ConcurrentClassLoader. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ConcurrentClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
