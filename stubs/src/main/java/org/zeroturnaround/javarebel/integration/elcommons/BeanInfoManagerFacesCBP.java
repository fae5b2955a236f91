/*
 * Stand-in for the host Java agent's own integration processor BeanInfoManagerFacesCBP, which
 * IntegrationPlugin registers for com.sun.faces.el.impl.BeanInfoManager. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.elcommons;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class BeanInfoManagerFacesCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
