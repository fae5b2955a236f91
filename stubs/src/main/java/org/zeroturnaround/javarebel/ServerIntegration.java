/*
 * Stand-in for the host Java agent's SDK: the server integrations report the server's start here
 * (fireServerInit when the server kind is known, fireServerRunning once it serves) and the
 * listeners hear of it. A listener added late hears of what was reported before.
 */
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerIntegration {

  private final List<ServerListener> listeners = new CopyOnWriteArrayList<ServerListener>();
  private String name;
  private String variant;
  private boolean running;

  /** enterprise: true for the full application servers, false for Tomcat, Jetty or unknown. */
  public void fireServerInit(String name, String variant, boolean enterprise) {
    synchronized (this) {
      this.name = name;
      this.variant = variant;
    }
    LoggerFactory.getInstance().log("Server init: " + name + (variant == null ? "" : " " + variant)
        + (enterprise ? " (enterprise)" : ""));
    for (ServerListener listener : listeners) {
      listener.serverInit(name, variant);
    }
  }

  public void fireServerRunning() {
    synchronized (this) {
      if (running) {
        return;
      }
      running = true;
    }
    LoggerFactory.getInstance().log("Server running: " + name);
    for (ServerListener listener : listeners) {
      listener.serverRunning();
    }
  }

  public void addServerListener(ServerListener listener) {
    String initName;
    boolean wasRunning;
    synchronized (this) {
      listeners.add(listener);
      initName = name;
      wasRunning = running;
    }
    if (initName != null) {
      listener.serverInit(initName, variant);
    }
    if (wasRunning) {
      listener.serverRunning();
    }
  }
}
