/*
 * Stand-in for the host Java agent's own integration processor JBossMainCBP, which
 * IntegrationPlugin registers for org.jboss.Main. The host's patch is not reproduced: the class is
 * left as it is.
 */
package org.zeroturnaround.javarebel.integration.jboss4;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class JBossMainCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
