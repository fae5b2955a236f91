/*
 * Stand-in for the host Java agent's own integration processor EclipseJettyWebappClassLoaderCBP,
 * which IntegrationPlugin registers for org.eclipse.jetty.webapp.WebAppClassLoader. The host's
 * patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.jetty;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class EclipseJettyWebappClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
