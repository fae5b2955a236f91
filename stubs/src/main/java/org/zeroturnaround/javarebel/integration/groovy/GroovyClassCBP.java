/*
 * Stand-in for the host Java agent's own integration processor GroovyClassCBP, which
 * IntegrationPlugin registers for the classes it is given. The host's patch is not reproduced: the
 * class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.groovy;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class GroovyClassCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
