/*
 * Stand-in for the host Java agent's own integration processor FelixBundleClassLoaderCBP, which
 * IntegrationPlugin registers for org.apache.felix.framework.BundleWiringImpl$BundleClassLoader.
 * The host's patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class FelixBundleClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
