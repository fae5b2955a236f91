/*
 * Fans each ProcessListener event out to the registered listeners, so ProcessHandler can treat
 * them as one listener. Each event iterates over a copy of the list, so a listener may add or
 * remove listeners during a callback without disturbing the loop. An Exception from one listener
 * is logged and the rest still receive the event.
 */
package com.talnolio.liverebel.daemon.impl.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to propagate the event to listeners registered with
 * {@link #addListener(ProcessListener)} and {@link #removeListener(ProcessListener)}.
 */
public class ProcessListenerHelper implements ProcessListener {

  protected static final Logger log = LoggerFactory.getLogger(ProcessListenerHelper.class);

  /**
   * A synchronized ArrayList keeps insertion order and allows duplicates, so a listener added
   * twice is called twice and remove drops one occurrence.
   */
  private final Collection listeners = Collections.synchronizedCollection(new ArrayList());

  public void addListener(ProcessListener listener) {
    listeners.add(listener);
    log.debug("Added listener {}.", listener);
  }

  public void removeListener(ProcessListener listener) {
    listeners.remove(listener);
    log.debug("Removed listener {}.", listener);
  }

  /**
   * Called by ProcessHandler.close; later events reach no one until listeners are added again.
   */
  public void clearListeners() {
    listeners.clear();
  }

  public void beforeStart() {
    // The collection's lock is held only while copying, so the callbacks run without it.
    Iterator it = new ArrayList(listeners).iterator();
    while (it.hasNext()) {
      ProcessListener listener = (ProcessListener) it.next();
      // Only Exception is caught here; an Error thrown by a listener propagates and skips the
      // listeners after it.
      try {
        listener.beforeStart();
      } catch (Exception e) {
        log.error("Failed to handle beforeStart event:", e);
      }
    }
  }

  public void afterStart() {
    Iterator it = new ArrayList(listeners).iterator();
    while (it.hasNext()) {
      ProcessListener listener = (ProcessListener) it.next();
      try {
        listener.afterStart();
      } catch (Exception e) {
        log.error("Failed to handle afterStart event:", e);
      }
    }
  }

  public void startFailed(Throwable t) {
    Iterator it = new ArrayList(listeners).iterator();
    while (it.hasNext()) {
      ProcessListener listener = (ProcessListener) it.next();
      try {
        listener.startFailed(t);
      } catch (Exception e) {
        log.error("Failed to handle startFailed event:", e);
      }
    }
  }

  public void beforeStop() {
    Iterator it = new ArrayList(listeners).iterator();
    while (it.hasNext()) {
      ProcessListener listener = (ProcessListener) it.next();
      try {
        listener.beforeStop();
      } catch (Exception e) {
        log.error("Failed to handle beforeStop event:", e);
      }
    }
  }

  public void afterStop(boolean order, int exitValue) {
    Iterator it = new ArrayList(listeners).iterator();
    while (it.hasNext()) {
      ProcessListener listener = (ProcessListener) it.next();
      try {
        listener.afterStop(order, exitValue);
      } catch (Exception e) {
        log.error("Failed to handle afterStop event:", e);
      }
    }
  }

}
