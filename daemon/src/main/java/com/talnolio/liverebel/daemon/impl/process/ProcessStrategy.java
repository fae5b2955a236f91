package com.talnolio.liverebel.daemon.impl.process;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Strategy handling the process failures.
 * 
 */
public class ProcessStrategy {
  /** Logger. */
  static final Logger log = LoggerFactory.getLogger(ProcessStrategy.class);
  
  /** Time to sleep before auto-restart. */
  public static final long SLEEP_BEFORE_AUTO_RESTART = 1000;
  
  /** Timeout to stop the process on failure. */
  private static final long STOP_TIMEOUT_ON_FAILURE = 5000;
  
  /** The process executor. */
  private final ProcessHandler processHandler;
  
  /** Used to verify if a the stopped process was given a fatal error. */
  private final FatalErrorReader fatalErrorReader;
  
  /** If should auto-restart when stopped. */
  private boolean autoRestartOnStop = false;
  
  /** If should auto-restart when failed. */
  private boolean autoRestartOnFail = true;
  
  /** If should auto-shutdown daemon when auto-restart is disabled or fails. */
  private boolean autoShutdown = false;

  /**
   * Creates a new strategy handler.
   * 
   * @param processHandler process executor
   */
  public ProcessStrategy(final ProcessHandler processHandler) {
    this.processHandler = processHandler;
    this.fatalErrorReader = new FatalErrorReader(processHandler);
  }

  /**
   * Sets if a process should be auto-restarted when stopped. If true, application can be stopped only using daemon shutdown.
   * 
   * @param autoRestart if should restart
   */
  public void setAutoRestartOnStop(final boolean autoRestart) {
    this.autoRestartOnStop = autoRestart;
  }

  /**
   * Sets if a process should be auto-restarted when fails. If false, the application will be stopped when a fatal error occurs.
   * 
   * @param autoRestart if should restart
   */
  public void setAutoRestartOnFail(final boolean autoRestart) {
    this.autoRestartOnFail = autoRestart;
  }

  /**
   * Sets if should auto-shutdown daemon when auto-restart is disabled or fails.
   * 
   * @param autoShutdown if should shutdown
   */
  public void setAutoShutdown(final boolean autoShutdown) {
    this.autoShutdown = autoShutdown;
  }

  /**
   * Handles a process stop.
   * 
   * @param exitCode the exit code
   */
  public void handleStop(final int exitCode) {
    // A recorded fatal error makes any exit code a failure, so the failure restart flag applies
    // even on exit code 0.
    final String reason = getExitFailure(exitCode);
    if (reason != null) {
      log.info("Process has stopped with a critical failure ({}): {}", new Integer(exitCode), reason);
      startOrShutdown(autoRestartOnFail);
    } else {
      log.info("Process has stopped ({}).", new Integer(exitCode));
      startOrShutdown(autoRestartOnStop);
    }
  }

  /**
   * Handles a process running error.
   * 
   * @param reason the error reason
   */
  public void handleRunningFailed(final String reason) {
    log.info("Process has a critical failure ({}).", reason);
    // When the stop fails, stop() has already tried to shut down, so no restart is attempted.
    if (stop()) {
      startOrShutdown(autoRestartOnFail);
    }
  }
  
  /**
   * Returns the exit failure reason.
   * 
   * @param exitCode the exit code
   * @return the exit failure reason or null if no failure
   */
  private String getExitFailure(final int exitCode) {
    // The fatal error check is made before the exit code, so it wins over any code.
    if (fatalErrorReader.hasFatalError()) {
      return "Fatal error";
    }
    
    // These are shell-style codes of 128 plus a signal number: 134 is 128+6 and 139 is 128+11. All
    // other codes, including 0, count as a normal stop.
    switch (exitCode) {
      case 134: return "Assertion failure";
      case 139: return "Segmentation fault";
    }
    
    return null;
  }

  /**
   * Stops the process.
   * 
   * @return true if stopped and false if could not stop
   */
  private boolean stop() {
    try {
      // Any Throwable, including Errors, counts as a failed stop within the 5000 ms timeout.
      processHandler.stop(STOP_TIMEOUT_ON_FAILURE);
      return true;
      
    } catch (final Throwable t) {
      log.error("Could not stop the process:", t);
      shutdown();
      return false;
    }
  }

  /**
   * @param start true to start or false to shutdown
   */
  private void startOrShutdown(final boolean start) {
    if (start) {
      // This blocks the calling thread for SLEEP_BEFORE_AUTO_RESTART (1000 ms) before starting.
      start();
    } else {
      shutdown();
    }
  }

  /**
   * Starts the process.
   */
  private void start() {
    log.info("Auto-restarting...");
    try {
      // wait a moment between the stop and the start
      Thread.sleep(SLEEP_BEFORE_AUTO_RESTART);
      // A ShutdownException means the daemon is already shutting down, so it is neither logged nor
      // treated as a restart failure.
      processHandler.start();
      
    } catch (final ShutdownException e) {
      // ignore
      
    } catch (final Throwable t) {
      log.error("Could not restart the process:", t);
      shutdown();
    }
  }
  
  /**
   * Shuts the daemon down.
   */
  private void shutdown() {
    if (autoShutdown) {
      log.info("Shutting down...");
      // The exit status is 1. If autoShutdown is false this does nothing, and the daemon stays up
      // without a running process.
      System.exit(1);
    }
  }
}
