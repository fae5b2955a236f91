/*
 * Stand-in for the host Java agent's own integration processor EquinoxFWClassLoaderCBP, which
 * IntegrationPlugin registers for org.eclipse.osgi.launch.EquinoxFWClassLoader. The host's patch is
 * not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class EquinoxFWClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
