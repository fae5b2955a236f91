/*
 * Stand-in for the host Java agent's own integration processor KickStartCBP, which
 * IntegrationPlugin registers for com.google.appengine.tools.KickStart. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class KickStartCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
