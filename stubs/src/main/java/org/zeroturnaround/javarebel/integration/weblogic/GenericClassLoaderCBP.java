/*
 * Stand-in for the host Java agent's own integration processor GenericClassLoaderCBP, which
 * IntegrationPlugin registers for weblogic.utils.classloaders.GenericClassLoader. The host's patch
 * is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class GenericClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
