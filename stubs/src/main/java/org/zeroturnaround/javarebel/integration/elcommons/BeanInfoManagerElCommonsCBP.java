/*
 * Stand-in for the host Java agent's own integration processor BeanInfoManagerElCommonsCBP, which
 * IntegrationPlugin registers for org.apache.commons.el.BeanInfoManager. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.elcommons;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class BeanInfoManagerElCommonsCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
