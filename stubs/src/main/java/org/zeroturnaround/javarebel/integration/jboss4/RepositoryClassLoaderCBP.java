/*
 * Stand-in for the host Java agent's own integration processor RepositoryClassLoaderCBP, which
 * IntegrationPlugin registers for org.jboss.mx.loading.RepositoryClassLoader. The host's patch is
 * not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.jboss4;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class RepositoryClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
