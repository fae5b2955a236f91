/*
 * Stand-in for the host Java agent's own integration processor EnhancerCBP, which IntegrationPlugin
 * registers for net.sf.cglib.proxy.Enhancer, com.google.inject.cglib.proxy.Enhancer,
 * com.google.inject.internal.cglib.proxy.Enhancer,
 * com.google.inject.internal.cglib.proxy.$Enhancer. The host's patch is not reproduced: the class
 * is left as it is.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class EnhancerCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
