/*
 * Stand-in for the host Java agent's own integration processor JarClassLoaderCBP, which
 * IntegrationPlugin registers for com.atlassian.plugin.loaders.classloading.JarClassLoader. The
 * host's patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.confluence;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class JarClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
