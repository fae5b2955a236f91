/*
 * Stand-in for the host Java agent's own integration processor ShadowingClassLoaderCBP, which
 * IntegrationPlugin registers for org.springframework.instrument.classloading.ShadowingClassLoader.
 * The host's patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ShadowingClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
