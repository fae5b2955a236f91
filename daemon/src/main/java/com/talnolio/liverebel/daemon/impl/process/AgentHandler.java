package com.talnolio.liverebel.daemon.impl.process;

import com.talnolio.liverebel.daemon.impl.process.io.StdInHandler;
import com.talnolio.liverebel.daemon.impl.process.io.StdOutHandler;

/**
 * Handler for an agent process that can be named and versioned after start and that tracks
 * STARTING, RUNNING, STOPPING and SHUTDOWN states.
 */
public class AgentHandler extends ProcessHandler {

  /**
   * 300 * 1000 ms, so waitUntilRunning gives up after five minutes.
   */
  private static final long START_TIMEOUT = 300 * 1000;

  private String name;
  private String version;

  public AgentHandler(ProcessCommand command, StdInHandler stdInHandler, StdOutHandler stdOutHandler) {
    super(command, stdInHandler, stdOutHandler);
    getStrategy().setAutoShutdown(true);
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  /**
   * Initializes the handler.
   *
   * @param name the name of the agent.
   * @param version the version of the agent.
   */
  public synchronized void init(String name, String version) {
    if (version == null) {
      log.debug("Server name: {}", name);
    } else {
      log.debug("Server name: {} version: {}", name, version);
    }
    this.name = name;
    this.version = version;
  }

  /**
   * Waits until the agent is in RUNNING state.
   *
   * @throws Exception if starting the handler fails.
   */
  protected synchronized void waitUntilRunning() throws Exception {
    waitUntil(State.RUNNING, START_TIMEOUT);
  }

  /**
   * Waits until the agent is in the {@code state}.
   *
   * <p>
   * Must be called inside a synchronized block!
   */
  private void waitUntil(State state, long timeout) throws Exception {
    // Only the first change away from this state is judged: the target state returns, a failed
    // state throws its reason, and any other state throws.
    State oldState = getState();
    if (state.equals(oldState)) {
      return; // no need to wait
    }
    log.debug("Waiting for {} state for {} ms (current state: {})...", new Object[]{state, new Long(timeout), oldState});
    long start = System.currentTimeMillis();
    long end = start + timeout;
    while (true) {
      // Recomputed each round against a fixed deadline, because wait can return early without a
      // state change.
      long remains = end - System.currentTimeMillis();
      if (remains > 0) {
        wait(remains); // wait for notification
        State newState = getState();
        // An unchanged state means an early or unrelated wakeup, so the loop waits again for the
        // time that is left.
        if (!newState.equals(oldState)) {
          if (newState.isFailed()) { // error state is a special case
            throw new RuntimeException(newState.getReason());
          }
          if (newState.equals(state)) {
            long time = System.currentTimeMillis() - start;
            log.debug("Got into {} state in {} ms.", state, new Long(time));
            return; // normal case
          } else {
            throw new IllegalStateException("Expected " + state + " but was " + newState + " state.");
          }
        }
      } else {
        throw new IllegalStateException("Time out reached for getting " + state + " state."); // timeout
      }
    }
  }

  /**
   * Sets the handler into running state if it is currently starting.
   */
  public synchronized void setRunning() {
    // Only STARTING moves to RUNNING, so a late signal cannot move a stopped or stopping agent
    // back to RUNNING.
    if (State.STARTING.equals(getState()) ) {
      setState(State.RUNNING);
    } else {
      log.debug("Ignored set running in {} state.", getState());
    }
  }

  /**
   * Sets the handler into stopping state unless it is already shut down.
   */
  public synchronized void setStopping() {
    // Every state except SHUTDOWN, failed ones included, is replaced by STOPPING.
    if (!State.SHUTDOWN.equals(getState())) {
      setState(State.STOPPING);
    } else {
      log.debug("Ignored set stopping in {} state.", getState());
    }
  }

}
