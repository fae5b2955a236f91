/*
 * Stand-in for the host Java agent's own integration processor WebApplicationCBP, which
 * IntegrationPlugin registers for com.sun.enterprise.web.WebApplication. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class WebApplicationCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
