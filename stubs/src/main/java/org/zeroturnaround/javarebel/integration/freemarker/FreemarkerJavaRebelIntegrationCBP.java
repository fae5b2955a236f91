/*
 * Stand-in for the host Java agent's own integration processor FreemarkerJavaRebelIntegrationCBP,
 * which IntegrationPlugin registers for freemarker.ext.beans.JavaRebelIntegration. The host's patch
 * is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.freemarker;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class FreemarkerJavaRebelIntegrationCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
