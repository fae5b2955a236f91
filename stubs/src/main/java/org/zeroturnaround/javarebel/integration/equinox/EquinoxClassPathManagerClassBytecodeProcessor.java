/*
 * Stand-in for the host Java agent's own integration processor
 * EquinoxClassPathManagerClassBytecodeProcessor, which IntegrationPlugin registers for
 * org.eclipse.osgi.baseadaptor.loader.ClasspathManager. The host's patch is not reproduced: the
 * class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class EquinoxClassPathManagerClassBytecodeProcessor implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
