/*
 * Stand-in for the host Java agent's own integration processor TomcatInstrumentableClassLoaderCBP,
 * which IntegrationPlugin registers for
 * org.springframework.instrument.classloading.tomcat.TomcatInstrumentableClassLoader. The host's
 * patch is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class TomcatInstrumentableClassLoaderCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
