/*
 * Stand-in for the host Java agent's SDK: class reload events and reload checks. Implemented by
 * the host stand-in's SDKReloaderImpl.
 */
package org.zeroturnaround.javarebel;

import java.lang.ref.WeakReference;

public interface Reloader {

  void addClassReloadListener(ClassEventListener listener);

  /** The listener is held weakly: it goes when nothing else holds it. */
  void addClassReloadListener(WeakReference listener);

  /** Reloads the class when its class file changed since it was loaded; true if it did. */
  boolean checkAndReload(Class klass);

  /** The loaded classes of that name, one a class loader. */
  Class[] getLoadedClasses(String className);
}
