/*
 * Stand-in for the host Java agent's own integration processor
 * EquinoxDefaultClassLoaderClassBytecodeProcessor, which IntegrationPlugin registers for
 * org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader,
 * org.apache.geronimo.hook.equinox.GeronimoClassLoader. The host's patch is not reproduced: the
 * class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class EquinoxDefaultClassLoaderClassBytecodeProcessor implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
