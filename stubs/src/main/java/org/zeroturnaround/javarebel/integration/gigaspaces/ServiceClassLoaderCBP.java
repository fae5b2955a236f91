/*
 * Stand-in for the host Java agent's own integration processor ServiceClassLoaderCBP, which
 * IntegrationPlugin registers for org.jini.rio.boot.ServiceClassLoader. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.gigaspaces;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ServiceClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
