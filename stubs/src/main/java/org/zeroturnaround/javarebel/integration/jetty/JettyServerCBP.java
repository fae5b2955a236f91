/*
 * Stand-in for the host Java agent's own integration processor JettyServerCBP, which
 * IntegrationPlugin registers for org.mortbay.jetty.Server. The host's patch is not reproduced: the
 * class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.jetty;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class JettyServerCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
