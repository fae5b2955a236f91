/*
 * Stand-in for the host Java agent's SDK: the class and resource lookup of a class loader that the
 * host manages (jboss-modules loaders implement it through ModuleClassLoaderCBP).
 */
package org.zeroturnaround.javarebel;

public interface ClassResourceSource {

  Resource getClassResource(String className);

  Resource getLocalResource(String name);

  Resource[] getLocalResources(String name);
}
