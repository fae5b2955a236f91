/*
 * Stand-in for the host Java agent's own integration processor ApplicationLoaderServiceCBP, which
 * IntegrationPlugin registers for com.sun.enterprise.v3.server.ApplicationLoaderService. The host's
 * patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ApplicationLoaderServiceCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
