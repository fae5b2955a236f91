/*
 * Stand-in for the host Java agent's SDK: where plug-ins register their class processors and
 * where patched class loaders call in. Implemented by the host stand-in's SDKIntegrationImpl.
 */
package org.zeroturnaround.javarebel;

import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;

public interface Integration {

  void addIntegrationProcessor(String className, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor processor);

  /** A processor for every class loaded; the flag is the host's own and is kept as given. */
  void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean allClasses);

  void registerClassLoader(ClassLoader loader, ClassResourceSource source);

  void registerModularClassLoader(Object loader);

  boolean isResourceReplaced(ClassLoader loader, String name);

  Enumeration findResources(ClassLoader loader, String name);

  Class findReloadableClass(ClassLoader loader, String className);

  URL[] getRebelURLs(ClassLoader loader);

  Class defineReloadableClass(ClassLoader loader, String className, byte[] bytecode, ProtectionDomain domain);
}
