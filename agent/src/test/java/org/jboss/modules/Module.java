package org.jboss.modules;

/** Test target of ModuleCBP: the package path of a class or resource. */
public class Module {
  public static String pathOfClass(String className) {
    int dot = className.lastIndexOf('.');
    return dot == -1 ? "" : className.substring(0, dot).replace('.', '/');
  }

  public static String pathOf(String resource) {
    int slash = resource.lastIndexOf('/');
    return slash == -1 ? "" : resource.substring(0, slash);
  }
}
