/*
 * Stand-in for the host Java agent's own integration processor FindClassClassBytecodeProcessor,
 * which IntegrationPlugin registers for org.apache.catalina.loader.StandardClassLoader,
 * org.mortbay.jetty.webapp.WebAppClassLoader, com.evermind.naming.ContextClassLoader,
 * org.objectweb.jonas_lib.loader.EjbJarClassLoader, com.sun.jnlp.JNLPClassLoader,
 * org.aspectj.weaver.bcel.ExtensibleURLClassLoader. The host's patch is not reproduced: the class
 * is left as it is.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class FindClassClassBytecodeProcessor implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
