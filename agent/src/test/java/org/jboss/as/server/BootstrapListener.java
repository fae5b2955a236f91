package org.jboss.as.server;

/** Test target of BootstrapListenerCBP: done() once the server has booted. */
public class BootstrapListener {
  public void done() {
  }
}
