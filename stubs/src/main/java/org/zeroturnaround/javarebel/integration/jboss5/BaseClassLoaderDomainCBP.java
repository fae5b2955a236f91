/*
 * Stand-in for the host Java agent's own integration processor BaseClassLoaderDomainCBP, which
 * IntegrationPlugin registers for org.jboss.classloader.spi.base.BaseClassLoaderDomain. The host's
 * patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class BaseClassLoaderDomainCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
