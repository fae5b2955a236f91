/*
 * Stand-in for the host Java agent's own integration processor ProxyFactoryCBP, which
 * IntegrationPlugin registers for javassist.util.proxy.ProxyFactory,
 * org.jboss.seam.util.ProxyFactory, org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory.
 * The host's patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.proxy.javassist;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ProxyFactoryCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
