/*
 * Stand-in for the host Java agent's own integration processor GuiceBridgeClassLoaderCBP, which
 * IntegrationPlugin registers for com.google.inject.internal.BytecodeGen$BridgeClassLoader. The
 * host's patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.google;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class GuiceBridgeClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
