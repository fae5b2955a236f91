/*
 * Stand-in for the host Java agent's own integration processor ClasspathHelperCBP, which
 * IntegrationPlugin registers for org.reflections.util.ClasspathHelper. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.reflectionsLib;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ClasspathHelperCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
