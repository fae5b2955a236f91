/*
 * Stand-in for the host Java agent's Integration: it keeps the processors that plug-ins register,
 * by class name, and runs them on a class's bytes (runBytecodeProcessors, called by HostAgent and
 * by the java4 RuntimeInstall hook). Without the host's reloading engine there are no reloadable
 * classes or replaced resources: patched loaders asking for them are told so and go on as before.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;

public class SDKIntegrationImpl implements Integration {

  public static final SDKIntegrationImpl INSTANCE = new SDKIntegrationImpl();

  /** By class name in internal (slash) form. */
  private final Map<String, List<ClassBytecodeProcessor>> processors =
      new ConcurrentHashMap<String, List<ClassBytecodeProcessor>>();
  private final List<ClassBytecodeProcessor> allClassProcessors = new CopyOnWriteArrayList<ClassBytecodeProcessor>();
  private final Map<ClassLoader, ClassResourceSource> loaders =
      Collections.synchronizedMap(new WeakHashMap<ClassLoader, ClassResourceSource>());

  public synchronized void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    String key = className.replace('.', '/');
    List<ClassBytecodeProcessor> list = processors.get(key);
    if (list == null) {
      list = new CopyOnWriteArrayList<ClassBytecodeProcessor>();
      processors.put(key, list);
    }
    list.add(processor);
  }

  public void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor processor) {
    for (int i = 0; i < classNames.length; i++) {
      addIntegrationProcessor(classNames[i], processor);
    }
  }

  public void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean allClasses) {
    allClassProcessors.add(processor);
  }

  public static boolean hasProcessors(String className) {
    return INSTANCE.processors.containsKey(className.replace('.', '/'));
  }

  /**
   * Runs the processors registered for the class, then (allClasses) those registered for every
   * class, which skip the classes of loaders the host does not manage. A failing processor is
   * logged and the class goes on with the bytes it had.
   */
  public static byte[] runBytecodeProcessors(ClassLoader loader, String className, byte[] bytecode, boolean allClasses) {
    String name = className.replace('/', '.');
    byte[] result = bytecode;
    List<ClassBytecodeProcessor> named = INSTANCE.processors.get(className.replace('.', '/'));
    if (named != null) {
      for (ClassBytecodeProcessor processor : named) {
        result = run(processor, loader, name, result);
        Log.log("Processed " + name + " with " + processor.getClass().getName());
      }
    }
    if (allClasses && !INSTANCE.allClassProcessors.isEmpty()
        && ConfigurationFactory.getInstance().isManagedClassLoader(loader)) {
      for (ClassBytecodeProcessor processor : INSTANCE.allClassProcessors) {
        result = run(processor, loader, name, result);
      }
    }
    return result;
  }

  private static byte[] run(ClassBytecodeProcessor processor, ClassLoader loader, String name, byte[] bytecode) {
    try {
      byte[] result = processor.process(loader, name, bytecode);
      return result == null ? bytecode : result;
    } catch (Throwable t) {
      Log.log("Processor " + processor.getClass().getName() + " failed on " + name);
      Log.error(t);
      return bytecode;
    }
  }

  public void registerClassLoader(ClassLoader loader, ClassResourceSource source) {
    loaders.put(loader, source);
  }

  public static boolean isRegistered(ClassLoader loader) {
    return loader != null && INSTANCE.loaders.containsKey(loader);
  }

  public void registerModularClassLoader(Object loader) {
    Log.log("Modular class loader: " + loader);
  }

  public boolean isResourceReplaced(ClassLoader loader, String name) {
    return false;
  }

  public Enumeration findResources(ClassLoader loader, String name) {
    return Collections.enumeration(Collections.emptyList());
  }

  public Class findReloadableClass(ClassLoader loader, String className) {
    return null;
  }

  public URL[] getRebelURLs(ClassLoader loader) {
    return new URL[0];
  }

  /** null: no class is reloadable here, and the caller defines the class itself. */
  public Class defineReloadableClass(ClassLoader loader, String className, byte[] bytecode, ProtectionDomain domain) {
    return null;
  }
}
