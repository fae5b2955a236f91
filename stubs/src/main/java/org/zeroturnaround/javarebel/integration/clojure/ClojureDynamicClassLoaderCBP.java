/*
 * Stand-in for the host Java agent's own integration processor ClojureDynamicClassLoaderCBP, which
 * IntegrationPlugin registers for clojure.lang.DynamicClassLoader. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.clojure;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ClojureDynamicClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
