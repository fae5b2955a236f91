/*
 * Stand-in for the host Java agent's own integration processor WatchdogProcessCBP, which
 * IntegrationPlugin registers for com.caucho.boot.WatchdogProcess,
 * com.caucho.boot.WatchdogChildProcess. The host's patch is not reproduced: the class is left as it
 * is.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class WatchdogProcessCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
