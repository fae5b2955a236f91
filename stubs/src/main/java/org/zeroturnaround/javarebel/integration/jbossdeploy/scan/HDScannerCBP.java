/*
 * Stand-in for the host Java agent's own integration processor HDScannerCBP, which
 * IntegrationPlugin registers for org.jboss.system.server.profileservice.hotdeploy.HDScanner. The
 * host's patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy.scan;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class HDScannerCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
