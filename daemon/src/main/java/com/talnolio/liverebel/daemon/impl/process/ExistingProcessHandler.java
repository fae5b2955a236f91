/*
 * Stops a process that was started earlier, using the PID saved in ProcessRegistry for its
 * command. The process counts as running only while StandardPidFinder still reports that same PID
 * for the command. Stopping sends a term signal, polls until the PID disappears or the timeout
 * passes, and kills the process only if it is still running. The registry entry is removed once
 * stopping succeeds.
 */
package com.talnolio.liverebel.daemon.impl.process;

import com.talnolio.liverebel.daemon.impl.process.pid.StandardPidFinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExistingProcessHandler {

  private static final Logger log =
    LoggerFactory.getLogger(com.talnolio.liverebel.daemon.impl.process.ExistingProcessHandler.class);

  private static final long STOP_CHECK_INTERVAL = 1000;

  private final ProcessCommand command;
  private final String pid;

  /**
   * Constructs existing handler for process.
   *
   * @param command the command associated with the process.
   * @return a handler for an existing process or {@code null} if there is no
   *   PID registered for the process command.
   */
  public static ExistingProcessHandler newInstance(ProcessCommand command) {
    String pid = ProcessRegistry.getInstance().get(command);
    if (pid == null) {
      return null;
    }
    log.debug("Last PID was {}.", pid);
    return new ExistingProcessHandler(command, pid);
  }

  private ExistingProcessHandler(ProcessCommand command, String pid) {
    this.command = command;
    this.pid = pid;
  }

  /**
   * Returns null when the finder throws, so isRunning() then reports false and the process is
   * treated as already stopped.
   */
  private String getCurrentPID() {
    String result = null;
    try {
      result = StandardPidFinder.getInstance().findPID(command, null);
    } catch (Exception e) {
      log.error("Unable to detect current PID for the command.", e);
    }
    return result;
  }

  private boolean isRunning() {
    return pid.equals(getCurrentPID());
  }

  private boolean isStopped() {
    return !isRunning();
  }

  /**
   * A failure in stopAsync() or waitForStop() is only logged, and control falls through to kill(),
   * just as it does after a timeout.
   */
  public void stop(long timeout) throws Exception {
    if (isStopped()) {
      log.debug("The process is not running.");
      return;
    }
    try {
      stopAsync();
      if (waitForStop(timeout)) { // stopped
        onStop();
        return;
      }
    } catch (Exception e) {
      log.error("Failed to terminate the running process:", e);
    }
    try {
      kill();
    } catch (Exception e) {
      // The kill error is rethrown only while the saved PID is still found, and then the registry
      // entry is kept.
      if (isRunning()) {
        throw e;
      } else { // killed despite the error
        log.debug("Failed to kill but stopping was a success: {}", e.getMessage());
      }
    }
    onStop();
  }

  private boolean waitForStop(long timeout) throws InterruptedException {
    log.debug("Waiting for the process to stop for " + timeout + " ms...");
    long finish = System.currentTimeMillis() + timeout;
    while (true) {
      long remains = finish - System.currentTimeMillis();
      if (remains > 0) {
        if (isStopped()) {
          log.debug("Process has stopped.");
          return true;
        } else {
          // Never sleeps past the deadline: with 2500 ms left it sleeps 1000 ms, and with 300 ms
          // left it sleeps 300 ms.
          Thread.sleep(Math.min(remains, STOP_CHECK_INTERVAL));
        }
      } else {
        log.debug("Waiting timed out.");
        return false;
      }
    }
  }

  private void stopAsync() throws Exception {
    log.debug("Stopping...");
    ProcessKiller.getInstance().term(pid);
  }

  private void kill() throws Exception {
    log.debug("Killing...");
    ProcessKiller.getInstance().kill(pid);
    // The kill is checked right away with no grace period, so a process that exits slowly makes
    // this throw.
    if (isRunning()) { // check
      throw new IllegalStateException("The process is still running.");
    }
  }

  private void onStop() {
    ProcessRegistry.getInstance().unset(command);
  }

}
