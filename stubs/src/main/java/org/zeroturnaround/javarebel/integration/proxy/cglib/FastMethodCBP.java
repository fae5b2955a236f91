/*
 * Stand-in for the host Java agent's own integration processor FastMethodCBP, which
 * IntegrationPlugin registers for net.sf.cglib.reflect.FastMethod,
 * com.google.inject.cglib.reflect.FastMethod, com.google.inject.internal.cglib.reflect.FastMethod,
 * com.google.inject.internal.cglib.reflect.$FastMethod. The host's patch is not reproduced: the
 * class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class FastMethodCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
