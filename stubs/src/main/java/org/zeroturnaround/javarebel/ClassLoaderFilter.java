/*
 * Stand-in for the host Java agent's SDK: picks the class loaders that the host is to leave alone
 * (Configuration.addExcludeFilter).
 */
package org.zeroturnaround.javarebel;

public interface ClassLoaderFilter {

  boolean matches(ClassLoader loader);
}
