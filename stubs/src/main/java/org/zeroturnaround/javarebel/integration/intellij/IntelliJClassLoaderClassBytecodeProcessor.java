/*
 * Stand-in for the host Java agent's own integration processor
 * IntelliJClassLoaderClassBytecodeProcessor, which IntegrationPlugin registers for
 * com.intellij.util.lang.UrlClassLoader. The host's patch is not reproduced: the class is left as
 * it is.
 */
package org.zeroturnaround.javarebel.integration.intellij;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class IntelliJClassLoaderClassBytecodeProcessor implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
