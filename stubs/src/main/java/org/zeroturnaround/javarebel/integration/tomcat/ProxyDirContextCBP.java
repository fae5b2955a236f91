/*
 * Stand-in for the host Java agent's own integration processor ProxyDirContextCBP, which
 * IntegrationPlugin registers for org.apache.naming.resources.ProxyDirContext. The host's patch is
 * not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ProxyDirContextCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
