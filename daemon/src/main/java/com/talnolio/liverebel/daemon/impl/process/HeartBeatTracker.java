package com.talnolio.liverebel.daemon.impl.process;

import com.talnolio.liverebel.common.util.PropertyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartBeatTracker extends ProcessListenerAdapter implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(com.talnolio.liverebel.daemon.impl.process.HeartBeatTracker.class);

  private static final int DEFAULT_HEART_BEAT_TIMEOUT = 30 * 1000;
  private static final String PROPERTY_HEART_BEAT_TIMEOUT_IN_MS = "liverebel.heartbeat.timeout";
  /**
   * Read once when the class loads and shared by all trackers; the default is 30 * 1000 ms.
   */
  private static long heartBeatTimeout = PropertyManager.getInteger(PROPERTY_HEART_BEAT_TIMEOUT_IN_MS, DEFAULT_HEART_BEAT_TIMEOUT);

  private ProcessHandler processHandler;
  private Thread thread;
  /**
   * Guarded by this object's monitor; set by beat and cleared by check.
   */
  private boolean received = false;

  /**
   * Sets the handler for the server process to monitor its livelihood.
   *
   * @param processHandler the server handler.
   */
  public void setProcessHandler(ProcessHandler processHandler) {
    if (processHandler == null) {
      throw new IllegalArgumentException("ProcessHandler must be provided.");
    }
    this.processHandler = processHandler;
  }

  /**
   * Starts waiting for heart beat when the server has been started.
   *
   */
  public synchronized void afterStart() {
    // Only one tracking thread at a time; a second afterStart is logged and ignored until stop.
    if (thread != null) {
      log.error("Thread already set.");
      return;
    }
    thread = new Thread(this);
    thread.setDaemon(true);
    thread.setName("HeartBeatTracker");
    thread.start();
  }

  /**
   * Stops the heart beat waiting thread if the server is being stopped.
   */
  public void beforeStop() {
    stop();
  }

  /**
   * Stops the heart beat waiting thread if the server has been stopped.
   */
  public void afterStop(boolean order, int exitValue) {
    stop();
  }

  /**
   * Stops the heart beat tracking.
   */
  public synchronized void stop() {
    if (thread == null) {
      return;
    }
    // The interrupt makes the wait in check throw, which ends run; clearing the field lets
    // afterStart start a new thread.
    thread.interrupt();
    thread = null;
  }

  /**
   * Waits for heart beat in an endless loop.
   *
   */
  public void run() {
    log.debug("Started.");
    while (true) {
      try {
        // A loss does not end the loop, so the handler is marked failed again after each further
        // silent timeout.
        if (!check()) { // no heart beat
          onHeartBeatLoss();
        } // else got heart beat and another iteration started.
      } catch (InterruptedException e) {
        log.debug("Stopped.");
        return;
      }
    } // one more round
  }

  /**
   * Waits for the heart beat within the {@link #heartBeatTimeout}.
   *
   * @return {@code true} if heartbeat was received;
   * {@code false} if it waiting reached timeout.
   */
  public synchronized boolean check() throws InterruptedException {
    // Cleared at the start of each window, so a beat sent before this call does not count.
    received = false;
    long finish = System.currentTimeMillis() + heartBeatTimeout;
    while (true) {
      long remains = finish - System.currentTimeMillis();
      if (remains <= 0) {
        return false;
      }
      // wait releases the monitor so beat can set the flag meanwhile.
      wait(remains); // Note: can return before timeout without notification.

      if (received) {
        return true;
      }
    }
  }

  private void onHeartBeatLoss() {
    System.err.println("Server lost heartbeat - no response after " + heartBeatTimeout + "ms. This timeout can be configured using property '" + PROPERTY_HEART_BEAT_TIMEOUT_IN_MS + "' if you need to increase it for huge thread dump or suspend daemon-heartbeat thread for debugging.");
    processHandler.setFailed("Heart beat lost");
  }

  /**
   * This callback method is called if the server sends the heartbeat.
   */
  public synchronized void beat() {
    received = true;
    notifyAll();
  }

}
