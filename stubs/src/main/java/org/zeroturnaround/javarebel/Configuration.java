/*
 * Stand-in for the host Java agent's SDK configuration. Settings are system properties
 * (-Drebel.<plugin id>=false turns a plug-in off); the exclude filters name the class loaders whose
 * classes the host leaves alone (see isManagedClassLoader).
 */
package org.zeroturnaround.javarebel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Configuration {

  private final List<String> excludedLoaderClasses = new CopyOnWriteArrayList<String>();
  private final List<ClassLoaderFilter> excludeFilters = new CopyOnWriteArrayList<ClassLoaderFilter>();
  private final Map<ClassLoader, Boolean> excludedLoaders =
      Collections.synchronizedMap(new WeakHashMap<ClassLoader, Boolean>());

  public void addExcludeFilter(String loaderClassName) {
    excludedLoaderClasses.add(loaderClassName);
  }

  public void addExcludeFilter(ClassLoaderFilter filter) {
    excludeFilters.add(filter);
  }

  public void addExcludeManagedFilter(ClassLoader loader) {
    excludedLoaders.put(loader, Boolean.TRUE);
  }

  /** False for a loader that an exclude filter names; the host then leaves its classes alone. */
  public boolean isManagedClassLoader(ClassLoader loader) {
    if (loader == null || excludedLoaders.containsKey(loader)
        || excludedLoaderClasses.contains(loader.getClass().getName())) {
      return false;
    }
    for (ClassLoaderFilter filter : excludeFilters) {
      if (filter.matches(loader)) {
        return false;
      }
    }
    return true;
  }

  public boolean isPluginEnabled(String pluginId) {
    return !"false".equals(System.getProperty("rebel." + pluginId));
  }

  public boolean getBoolean(String key) {
    return Boolean.getBoolean(key);
  }

  /** Milliseconds between checks for changed classes (-Drebel.check_interval, default 1000). */
  public int getCheckInterval() {
    return Integer.getInteger("rebel.check_interval", 1000).intValue();
  }
}
