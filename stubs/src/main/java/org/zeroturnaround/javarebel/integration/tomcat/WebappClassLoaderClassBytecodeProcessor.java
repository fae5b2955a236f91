/*
 * Stand-in for the host Java agent's own integration processor
 * WebappClassLoaderClassBytecodeProcessor, which IntegrationPlugin registers for
 * org.apache.catalina.loader.WebappClassLoader, org.glassfish.web.loader.WebappClassLoader,
 * de.hybris.tomcat.HybrisWebappClassLoader60. The host's patch is not reproduced: the class is left
 * as it is.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class WebappClassLoaderClassBytecodeProcessor implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
