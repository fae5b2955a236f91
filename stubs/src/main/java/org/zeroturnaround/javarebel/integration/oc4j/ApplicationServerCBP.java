/*
 * Stand-in for the host Java agent's own integration processor ApplicationServerCBP, which
 * IntegrationPlugin registers for com.evermind.server.ApplicationServer. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.oc4j;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ApplicationServerCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
