/*
 * Stand-in for the host Java agent's own integration processor
 * SapResourceMultiParentClassLoaderCBP, which IntegrationPlugin registers for
 * com.sap.engine.boot.loader.ResourceMultiParentClassLoader. The host's patch is not reproduced:
 * the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class SapResourceMultiParentClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
