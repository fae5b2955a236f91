package com.talnolio.liverebel.daemon.impl.process;

/**
 * A base-class for {@link ProcessListener}, which provides empty methods for all events.
 */
public class ProcessListenerAdapter implements ProcessListener {

  /**
   * Override only the events needed; all others are ignored.
   */
  public void beforeStart() {
  }

  public void afterStart() {
  }

  public void beforeStop() {
  }

  public void afterStop(boolean order, int exitValue) {
  }

  public void startFailed(Throwable e) {
  }

}
