/*
 * Stand-in for the host Java agent's own integration processor ClassRealmCBP, which
 * IntegrationPlugin registers for org.codehaus.plexus.classworlds.realm.ClassRealm. The host's
 * patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.classworlds;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ClassRealmCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
