/*
 * Stand-in for the host Java agent's registry of reloadable classes: those of the class loaders
 * registered with Integration.registerClassLoader that the configuration does not exclude.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ConfigurationFactory;

public class ReloadRegistry {

  public static boolean isReloadable(ClassLoader loader, String className) {
    return SDKIntegrationImpl.isRegistered(loader) && ConfigurationFactory.getInstance().isManagedClassLoader(loader);
  }

  public static boolean isReloadableClass(Class klass) {
    return isReloadable(klass.getClassLoader(), klass.getName());
  }
}
