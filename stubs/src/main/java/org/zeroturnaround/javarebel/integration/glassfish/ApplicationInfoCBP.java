/*
 * Stand-in for the host Java agent's own integration processor ApplicationInfoCBP, which
 * IntegrationPlugin registers for org.glassfish.internal.data.ApplicationInfo. The host's patch is
 * not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ApplicationInfoCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
