/*
 * Stand-in for the host Java agent's own integration processor ReflectionUtilCBP, which
 * IntegrationPlugin registers for org.jboss.el.util.ReflectionUtil. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.jbossel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ReflectionUtilCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
