/*
 * Stand-in for the host Java agent's own integration processor BeanInfoManagerStandardLangCBP,
 * which IntegrationPlugin registers for org.apache.taglibs.standard.lang.jstl.BeanInfoManager. The
 * host's patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.elcommons;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class BeanInfoManagerStandardLangCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
