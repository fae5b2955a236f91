/*
 * Stand-in for the host Java agent's own integration processor RealmClassLoaderCBP, which
 * IntegrationPlugin registers for org.codehaus.classworlds.RealmClassLoader. The host's patch is
 * not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.classworlds;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class RealmClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
