/*
 * Stand-in for the host Java agent's own integration processor BeanELResolverBeanPropertiesCBP,
 * which IntegrationPlugin registers for javax.el.BeanELResolver$BeanProperties. The host's patch is
 * not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.javaxel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class BeanELResolverBeanPropertiesCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
