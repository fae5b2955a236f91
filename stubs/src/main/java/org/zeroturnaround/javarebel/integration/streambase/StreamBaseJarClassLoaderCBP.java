/*
 * Stand-in for the host Java agent's own integration processor StreamBaseJarClassLoaderCBP, which
 * IntegrationPlugin registers for com.streambase.sb.runtime.JarClassLoader. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.streambase;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class StreamBaseJarClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
