/*
 * Stand-in for the host Java agent's Reloader: it tells the listeners of loaded and reloaded
 * classes, and checkAndReload redefines a class (java.lang.instrument) whose class file changed
 * since the first check. The host's full reloading engine (new members, reloadable folders) is not here.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class SDKReloaderImpl implements Reloader {

  public static final SDKReloaderImpl INSTANCE = new SDKReloaderImpl();

  /** ClassEventListeners and WeakReferences to them. */
  private final List<Object> listeners = new CopyOnWriteArrayList<Object>();
  private final Map<Class, byte[]> classFiles = Collections.synchronizedMap(new WeakHashMap<Class, byte[]>());

  public void addClassReloadListener(ClassEventListener listener) {
    listeners.add(listener);
  }

  public void addClassReloadListener(WeakReference listener) {
    listeners.add(listener);
  }

  public static void fireLoadListeners(Class klass) {
    INSTANCE.fire(ClassEventListener.EVENT_LOADED, klass);
  }

  /** Higher priority first. */
  private void fire(int eventType, Class klass) {
    List<ClassEventListener> live = new ArrayList<ClassEventListener>();
    for (Object o : listeners) {
      ClassEventListener listener = (ClassEventListener) (o instanceof WeakReference ? ((WeakReference) o).get() : o);
      if (listener == null) {
        listeners.remove(o);
      } else {
        live.add(listener);
      }
    }
    Collections.sort(live, new Comparator<ClassEventListener>() {
      public int compare(ClassEventListener a, ClassEventListener b) {
        return b.priority() - a.priority();
      }
    });
    for (ClassEventListener listener : live) {
      try {
        listener.onClassEvent(eventType, klass);
      } catch (Throwable t) {
        Log.error(t);
      }
    }
  }

  public boolean checkAndReload(Class klass) {
    try {
      byte[] now = readClassFile(klass);
      byte[] before = classFiles.put(klass, now);
      Instrumentation inst = HostAgent.getInstrumentation();
      if (now == null || before == null || Arrays.equals(before, now) || inst == null) {
        return false;
      }
      inst.redefineClasses(new ClassDefinition[] {new ClassDefinition(klass, now)});
      Log.log("Reloaded " + klass.getName());
      fire(ClassEventListener.EVENT_RELOADED, klass);
      return true;
    } catch (Throwable t) {
      Log.error(t);
      return false;
    }
  }

  public Class[] getLoadedClasses(String className) {
    List<Class> result = new ArrayList<Class>();
    Instrumentation inst = HostAgent.getInstrumentation();
    Class[] loaded = inst == null ? new Class[0] : inst.getAllLoadedClasses();
    for (int i = 0; i < loaded.length; i++) {
      if (loaded[i].getName().equals(className)) {
        result.add(loaded[i]);
      }
    }
    return result.toArray(new Class[result.size()]);
  }

  /** Read from the file itself where it is one, so that no cache hides a change. */
  static byte[] readClassFile(Class klass) throws IOException {
    String name = klass.getName().replace('.', '/') + ".class";
    ClassLoader loader = klass.getClassLoader();
    URL url = loader == null ? ClassLoader.getSystemResource(name) : loader.getResource(name);
    if (url == null) {
      return null;
    }
    InputStream in;
    if ("file".equals(url.getProtocol())) {
      in = new FileInputStream(ResourceUtils.getFile(url));
    } else {
      URLConnection connection = url.openConnection();
      connection.setUseCaches(false);
      in = connection.getInputStream();
    }
    return readAll(in);
  }

  static byte[] readAll(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) != -1; ) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }
}
