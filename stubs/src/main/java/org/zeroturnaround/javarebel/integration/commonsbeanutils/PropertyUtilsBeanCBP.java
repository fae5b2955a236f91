/*
 * Stand-in for the host Java agent's own integration processor PropertyUtilsBeanCBP, which
 * IntegrationPlugin registers for org.apache.commons.beanutils.PropertyUtilsBean,
 * org.apache.commons.beanutils.PropertyUtils, com.sun.org.apache.commons.beanutils.PropertyUtils.
 * The host's patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.commonsbeanutils;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class PropertyUtilsBeanCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
