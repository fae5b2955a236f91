/*
 * Stand-in for the host Java agent's own integration processor BundleLoaderCBP, which
 * IntegrationPlugin registers for org.eclipse.osgi.internal.loader.BundleLoader,
 * org.eclipse.osgi.framework.internal.core.BundleLoader. The host's patch is not reproduced: the
 * class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class BundleLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
