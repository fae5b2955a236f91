/*
 * Stand-in for the host Java agent's own integration processor Oc4jLauncherCBP, which
 * IntegrationPlugin registers for com.evermind.server.ApplicationServerLauncher. The host's patch
 * is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.oc4j;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class Oc4jLauncherCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
