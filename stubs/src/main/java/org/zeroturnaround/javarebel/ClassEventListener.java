/*
 * Stand-in for the host Java agent's SDK: told when a class is loaded or reloaded
 * (Reloader.addClassReloadListener).
 */
package org.zeroturnaround.javarebel;

public interface ClassEventListener {

  int EVENT_LOADED = 0;
  int EVENT_RELOADED = 1;

  void onClassEvent(int eventType, Class klass);

  int priority();
}
