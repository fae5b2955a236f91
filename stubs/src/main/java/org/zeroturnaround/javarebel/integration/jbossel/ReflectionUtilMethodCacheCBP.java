/*
 * Stand-in for the host Java agent's own integration processor ReflectionUtilMethodCacheCBP, which
 * IntegrationPlugin registers for org.jboss.el.util.ReflectionUtil$MethodCache. The host's patch is
 * not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.jbossel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ReflectionUtilMethodCacheCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
