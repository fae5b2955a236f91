/*
 * Stand-in for the host Java agent's own integration processor SapResourceLoaderCBP, which
 * IntegrationPlugin registers for com.sap.engine.frame.core.load.ResourceLoader,
 * com.sap.engine.services.deploy.server.ApplicationLoader. The host's patch is not reproduced: the
 * class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class SapResourceLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
