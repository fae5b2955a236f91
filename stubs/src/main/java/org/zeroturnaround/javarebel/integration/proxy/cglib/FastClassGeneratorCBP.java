/*
 * Stand-in for the host Java agent's own integration processor FastClassGeneratorCBP, which
 * IntegrationPlugin registers for net.sf.cglib.reflect.FastClass$Generator,
 * com.google.inject.cglib.reflect.FastClass$Generator,
 * com.google.inject.internal.cglib.reflect.FastClass$Generator,
 * com.google.inject.internal.cglib.reflect.$FastClass$Generator. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class FastClassGeneratorCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
