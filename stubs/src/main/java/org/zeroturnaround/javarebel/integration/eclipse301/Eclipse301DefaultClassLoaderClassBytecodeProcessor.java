/*
 * Stand-in for the host Java agent's own integration processor
 * Eclipse301DefaultClassLoaderClassBytecodeProcessor, which IntegrationPlugin registers for
 * org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader,
 * org.eclipse.osgi.framework.adaptor.core.DefaultClassLoader. The host's patch is not reproduced:
 * the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.eclipse301;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class Eclipse301DefaultClassLoaderClassBytecodeProcessor implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
