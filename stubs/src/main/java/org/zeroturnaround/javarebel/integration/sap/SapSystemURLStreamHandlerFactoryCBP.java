/*
 * Stand-in for the host Java agent's own integration processor SapSystemURLStreamHandlerFactoryCBP,
 * which IntegrationPlugin registers for com.sap.engine.system.SystemURLStreamHandlerFactory. The
 * host's patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class SapSystemURLStreamHandlerFactoryCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
