/*
 * Stand-in for the host Java agent's own integration processor CodeGeneratorCBP, which
 * IntegrationPlugin registers for weblogic.utils.compiler.CodeGenerator. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class CodeGeneratorCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
