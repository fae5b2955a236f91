/*
 * Stand-in for the host Java agent's own integration processor WebContainerStarterCBP, which
 * IntegrationPlugin registers for com.sun.enterprise.v3.services.impl.WebContainerStarter. The
 * host's patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class WebContainerStarterCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
