/*
 * Stand-in for the host Java agent's own integration processor HDScanningProfileCBP, which
 * IntegrationPlugin registers for org.jboss.profileservice.profile.HDScanningProfile. The host's
 * patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy.scan;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class HDScanningProfileCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
