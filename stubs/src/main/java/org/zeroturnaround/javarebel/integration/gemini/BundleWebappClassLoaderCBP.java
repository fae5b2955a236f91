/*
 * Stand-in for the host Java agent's own integration processor BundleWebappClassLoaderCBP, which
 * IntegrationPlugin registers for
 * org.eclipse.gemini.web.tomcat.internal.loading.BundleWebappClassLoader. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.gemini;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class BundleWebappClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
