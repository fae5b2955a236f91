/*
 * Stand-in for the host Java agent's own exclude filter for the class loaders of the Tcat server,
 * which IntegrationPlugin adds to the Configuration. The host's rule is not reproduced: it
 * excludes no class loader.
 */
package org.zeroturnaround.javarebel.integration.tcat;

import org.zeroturnaround.javarebel.ClassLoaderFilter;

public class TcatClassLoaderFilter implements ClassLoaderFilter {

  public boolean matches(ClassLoader loader) {
    return false;
  }
}
