/*
 * Stand-in for the host Java agent's own integration processor AbstractClassGeneratorCBP, which
 * IntegrationPlugin registers for net.sf.cglib.core.AbstractClassGenerator,
 * com.google.inject.cglib.core.AbstractClassGenerator,
 * com.google.inject.internal.cglib.core.AbstractClassGenerator,
 * com.google.inject.internal.cglib.core.$AbstractClassGenerator. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class AbstractClassGeneratorCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
