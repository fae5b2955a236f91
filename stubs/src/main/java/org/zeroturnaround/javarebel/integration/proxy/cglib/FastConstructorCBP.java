/*
 * Stand-in for the host Java agent's own integration processor FastConstructorCBP, which
 * IntegrationPlugin registers for net.sf.cglib.reflect.FastConstructor,
 * com.google.inject.cglib.reflect.FastConstructor,
 * com.google.inject.internal.cglib.reflect.FastConstructor,
 * com.google.inject.internal.cglib.reflect.$FastConstructor. The host's patch is not reproduced:
 * the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class FastConstructorCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
