/*
 * Stand-in for the host Java agent's own integration processor AbstractWebContainerCBP, which
 * IntegrationPlugin registers for org.jboss.web.AbstractWebContainer. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.jboss3;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class AbstractWebContainerCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
