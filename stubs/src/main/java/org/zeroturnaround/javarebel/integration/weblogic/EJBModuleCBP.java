/*
 * Stand-in for the host Java agent's own integration processor EJBModuleCBP, which
 * IntegrationPlugin registers for weblogic.ejb20.deployer.EJBModule. The host's patch is not
 * reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class EJBModuleCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
