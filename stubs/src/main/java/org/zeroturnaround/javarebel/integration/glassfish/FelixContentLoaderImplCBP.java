/*
 * Stand-in for the host Java agent's own integration processor FelixContentLoaderImplCBP, which
 * IntegrationPlugin registers for org.apache.felix.framework.searchpolicy.ContentLoaderImpl. The
 * host's patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class FelixContentLoaderImplCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
