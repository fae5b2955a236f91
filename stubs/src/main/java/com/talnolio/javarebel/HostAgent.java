/*
 * Stand-in for the host Java agent's start (the Premain-Class of lr-agent.jar). It does the host's
 * part and no more: it loads the plug-ins listed in META-INF/services/org.zeroturnaround.javarebel.Plugin,
 * calls preinit() on each, and runs the processors they register (Integration.addIntegrationProcessor)
 * on the classes those name as the classes load; classes already loaded by then (JDK classes) are
 * retransformed. The host's class reloading engine is not here.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.Set;

import org.zeroturnaround.javarebel.Plugin;

public class HostAgent implements ClassFileTransformer {

  private static Instrumentation instrumentation;

  /** Classes that got their processors when they loaded, so they need no retransformation. */
  private final Set<String> processedAtLoad = Collections.synchronizedSet(new HashSet<String>());

  public static Instrumentation getInstrumentation() {
    return instrumentation;
  }

  public static void premain(String args, Instrumentation inst) {
    instrumentation = inst;
    LicenseManager.initialize();
    HostAgent host = new HostAgent();
    inst.addTransformer(host, true);

    Iterator<Plugin> plugins = ServiceLoader.load(Plugin.class, ClassLoader.getSystemClassLoader()).iterator();
    while (true) {
      try {
        if (!plugins.hasNext()) {
          break;
        }
        Plugin plugin = plugins.next();
        Log.log("Starting plug-in " + plugin.getClass().getName());
        plugin.preinit();
      } catch (Throwable t) {
        Log.errorEcho(t);
      }
    }

    Class[] loaded = inst.getAllLoadedClasses();
    for (int i = 0; i < loaded.length; i++) {
      String name = loaded[i].getName().replace('.', '/');
      if (SDKIntegrationImpl.hasProcessors(name) && !host.processedAtLoad.contains(name)
          && inst.isModifiableClass(loaded[i])) {
        try {
          inst.retransformClasses(new Class[] {loaded[i]});
        } catch (Throwable t) {
          Log.log("Could not retransform " + name);
          Log.error(t);
        }
      }
    }
  }

  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain domain, byte[] bytecode) {
    if (className == null) {
      return null;
    }
    try {
      if (classBeingRedefined == null && SDKIntegrationImpl.hasProcessors(className)) {
        processedAtLoad.add(className);
      }
      byte[] result = SDKIntegrationImpl.runBytecodeProcessors(loader, className, bytecode, true);
      return result == bytecode ? null : result;
    } catch (Throwable t) {
      Log.error(t);
      return null;
    }
  }
}
