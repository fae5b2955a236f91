/*
 * Stand-in for the host Java agent's own integration processor WsServerImplCBP, which
 * IntegrationPlugin registers for com.ibm.ws.runtime.WsServerImpl. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class WsServerImplCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
