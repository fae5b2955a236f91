/*
 * Stand-in for the host Java agent's own integration processor ResinCBP, which IntegrationPlugin
 * registers for com.caucho.server.resin.Resin. The host's patch is not reproduced: the class is
 * left as it is.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ResinCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
