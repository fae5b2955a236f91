/*
 * Runs one external command as a child process and tracks its lifecycle through a State held under
 * this object's monitor. The state moves from SHUTDOWN to STARTING to RUNNING, then to STOPPING
 * and back to SHUTDOWN, and failures are recorded as failed states. start launches the process,
 * attaches output and error readers, starts a StopHandler thread and records the PID in
 * ProcessRegistry; stop and kill ask the process to end and then join that thread. The StopHandler
 * waits for the exit, stores the exit code and calls onStopInternal, which clears per-run fields
 * and notifies listeners. Exits nobody asked for, and failures of a running process, are passed to
 * ProcessStrategy on a fresh thread.
 */
package com.talnolio.liverebel.daemon.impl.process;

import com.talnolio.liverebel.common.ZtClosable;
import com.talnolio.liverebel.daemon.impl.log.LogStdOutHandler;
import com.talnolio.liverebel.daemon.impl.process.io.LineHandler;
import com.talnolio.liverebel.daemon.impl.process.io.MultiLineHandler;
import com.talnolio.liverebel.daemon.impl.process.io.OutputHelper;
import com.talnolio.liverebel.daemon.impl.process.io.StdInHandler;
import com.talnolio.liverebel.daemon.impl.process.io.StdOutHandler;
import com.talnolio.liverebel.daemon.impl.process.pid.StandardPidFinder;
import com.talnolio.liverebel.daemon.impl.pub.DaemonListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a single process.
 */
public class ProcessHandler implements ZtClosable {

  protected static final Logger log = LoggerFactory.getLogger(ProcessHandler.class);

  /** How long to wait while stopping an existing process on start. */
  private static final long STOP_TIMEOUT_ON_START = 5 * 1000;

  /** How long to wait while stopping after a failed start. */
  private static final long STOP_TIMEOUT_ON_START_FAILURE = 5 * 1000;

  /** How long to wait while stopping on Shutdown. */
  private static final long STOP_TIMEOUT_ON_SHUTDOWN = 5 * 1000;

  private final ProcessCommand command;
  private final ProcessStrategy strategy;

  /**
   * Guarded by this; setState must run while the monitor is held because it calls notifyAll.
   */
  private State state = State.SHUTDOWN;
  private volatile DaemonListener stateListener;

  /**
   * Per-run field set by doStart and cleared by onStopInternal; non-null only between a successful
   * exec and the process exit.
   */
  private Process process;
  private StopHandler stopHandler; /* Can only be changed when this, available when process is non-null. */
  private String pid; /* Can only be changed when this, available when process is non-null. */
  /**
   * True from the first stop or kill request until onStopInternal, so beforeStop fires once per
   * run and afterStop can tell a requested stop from the process ending on its own.
   */
  private boolean stopping;
  /**
   * Set by close and read without the lock in start, which then refuses with ShutdownException.
   */
  private volatile boolean shutdown;

  private final ProcessListenerHelper listenerHelper = new ProcessListenerHelper(); /* Internally synchronized. */

  private final StdInHandler inputHandler;
  private final OutputHelper outputHelper; /* Internally synchronized. */
  private final OutputHelper errorHelper; /* Internally synchronized. */

  /**
   * Written by the StopHandler thread after waitFor returns and kept from the last run, so it
   * reads 0 before any process has exited.
   */
  private volatile int exitCode;

  public ProcessHandler(String command) {
    this(new ProcessCommand(command));
  }

  public ProcessHandler(ProcessCommand command) {
    this(command, null, new LogStdOutHandler());
  }

  public ProcessHandler(ProcessCommand command, StdInHandler inputHandler, StdOutHandler outputHandler) {
    if (command == null)
      throw new IllegalArgumentException("Command must be provided.");

    this.command = command;

    // If a handler for this command is returned, it is stopped with a 5 s timeout before anything
    // else is set up; a failure there is only logged and construction goes on.
    ExistingProcessHandler handler = ExistingProcessHandler.newInstance(command);
    if (handler != null) {
      try {
        handler.stop(STOP_TIMEOUT_ON_START);
      } catch (Exception e) {
        log.error("Could not stop the existing process.", e);
      }
    }

    this.inputHandler = inputHandler;
    // outputHandler must not be null, since both helpers take its streams here.
    this.outputHelper = new OutputHelper(outputHandler.getOut(), false);
    this.errorHelper = new OutputHelper(outputHandler.getErr(), true);

    strategy = new ProcessStrategy(this);
  }

  public ProcessStrategy getStrategy() {
    return strategy;
  }

  public MultiLineHandler getOutputHandlers() {
    return outputHelper.getLineHandler();
  }

  public MultiLineHandler getErrorHandlers() {
    return errorHelper.getLineHandler();
  }

  /**
   * The same handler receives lines from both stdout and stderr.
   */
  public void addOutputAndErrorHandler(LineHandler h){
    getOutputHandlers().add(h);
    getErrorHandlers().add(h);
  }

  public synchronized State getState() {
    return state;
  }

  /**
   * A no-op when the new state equals the current one, so the listener hears only real changes;
   * otherwise it fires the update and wakes threads waiting on this monitor.
   */
  protected void setState(State state) {
    if (state == null)
      throw new IllegalArgumentException();
    if (this.state.equals(state))
      return;
    log.debug("Moving from state {} to {}.", this.state, state);
    this.state = state;
    fireUpdate();
    notifyAll();
  }

  public synchronized void setFailed(String reason) {
    // The old state is read before it is replaced, so the strategy is called only when a RUNNING
    // process fails, not when a failure happens while starting or stopping.
    State prev = getState();
    setState(State.newFailed(reason));
    if (prev.equals(State.RUNNING))
      handleRunningFailed(reason);
  }

  public void setStateListener(DaemonListener stateListener) {
    this.stateListener = stateListener;
  }

  private void fireUpdate() {
    if (stateListener != null)
      stateListener.onDaemonUpdate();
  }

  public synchronized boolean isRunning() {
    return State.RUNNING.equals(state);
  }

  public synchronized boolean isStopped() {
    return State.SHUTDOWN.equals(state);
  }

  public synchronized boolean isActive() {
    return !isStopped();
  }

  /**
   * Throws when stopped or when the PID finder returned null, so callers get either a PID or an
   * exception, never null.
   */
  public synchronized String getPid() {
    if (isStopped())
      throw new IllegalStateException("Not started.");
    if (pid == null)
      throw new IllegalStateException("Could not detect PID.");
    return pid;
  }

  public int getExitCode() {
    return exitCode;
  }

  public void start() throws Exception {
    if (shutdown)
      throw new ShutdownException();

    // An IllegalStateException, such as starting twice, is rethrown untouched so a running process
    // is not stopped. Any other failure notifies listeners through startFailed, tries a stop with
    // a 5 s timeout and rethrows the original error; when exec itself failed the state is already
    // SHUTDOWN, so that stop throws IllegalStateException, which is ignored.
    try {
      startInternal();
    } catch (IllegalStateException e) {
      throw e;
    } catch (Exception e) {
      log.error("Starting failed:", e);
      listenerHelper.startFailed(e);
      try {
        stop(STOP_TIMEOUT_ON_START_FAILURE);
      } catch (IllegalStateException x) {
        /* OK. */
      }
      throw e;
    }
  }

  private synchronized void startInternal() throws Exception {
    // The monitor is held through the whole start, so a stop from another thread waits until the
    // process reaches RUNNING.
    if (isActive())
      throw new IllegalStateException("Already started.");

    setState(State.STARTING);

    log.debug("Starting '{}'...", command);

    listenerHelper.beforeStart();
    doStart();
    waitUntilRunning();
    listenerHelper.afterStart();
  }

  private void doStart() throws Exception {
    try {
      process = Runtime.getRuntime().exec(command.getCmdarray(), null, null);
    } finally {
      // If exec throws, process stays null and the state returns to SHUTDOWN before the exception
      // propagates.
      if (process == null)
        setState(State.SHUTDOWN);
    }

    log.debug("Started {}.", process);

    // The readers start at once, so the child's output and error pipes are drained from the
    // beginning.
    outputHelper.start(process.getInputStream());
    errorHelper.start(process.getErrorStream());

    if (inputHandler != null)
      inputHandler.setOut(process.getOutputStream());
    
    // The StopHandler starts before the PID lookup, so an immediate exit is still caught; its
    // onStopInternal call waits until startInternal releases the monitor.
    stopHandler = new StopHandler();
    stopHandler.start();

    // pid may be null here; the registry then drops the entry for this command and getPid throws.
    pid = StandardPidFinder.getInstance().findPID(command, process);
    ProcessRegistry.getInstance().set(command, pid);
  }

  /**
   * This version reports RUNNING as soon as the process is spawned; subclasses can override it to
   * wait longer.
   */
  protected void waitUntilRunning() throws Exception {
    setState(State.RUNNING);
  }

  public void stop() throws InterruptedException {
    stopAsync().join();
  }

  /**
   * Waits up to timeout ms for a graceful exit, and 0 waits without limit, as Thread.join does. If
   * the process is still active afterwards it is killed by PID. A kill error is rethrown only when
   * the process is still active, for example not when it exited between the join and the kill.
   */
  public void stop(long timeout) throws Exception {
    stopAsync().join(timeout);
    if (isActive()) {
      log.debug("Stopping timed out.");
      try {
        kill();
      } catch (Exception e) {
        if (isActive())
          throw e;
        log.debug("Failed to kill but stopping was a success: {}", e.getMessage());
      }
    }
  }

  /**
   * Throws IllegalStateException when already stopped; called twice, it destroys the process again
   * but beforeStop fires only on the first call.
   */
  private synchronized StopHandler stopAsync() {
    if (isStopped())
      throw new IllegalStateException("Not started.");
    setState(State.STOPPING);
    log.debug("Stopping...");

    if (!stopping) {
      stopping = true;
      listenerHelper.beforeStop();
    }

    process.destroy();

    return stopHandler;
  }

  public void kill() throws Exception {
    killAsync().join();
  }

  private synchronized StopHandler killAsync() throws Exception {
    // Called for its checks only: it throws if stopped or if the PID is unknown, before any state
    // change.
    getPid();
    setState(State.STOPPING);
    log.debug("Killing...");

    if (!stopping) {
      stopping = true;
      listenerHelper.beforeStop();
    }

    ProcessKiller.getInstance().kill(pid);

    return stopHandler;
  }

  public void join() throws InterruptedException {
    join(0);
  }

  /**
   * millis 0 waits without limit; returns at once when already stopped.
   */
  public void join(long millis) throws InterruptedException {
    log.debug("Waiting for stop...");
    StopHandler handler = joinAsync();
    if (handler != null) {
      handler.join(millis);
    }
  }

  private synchronized StopHandler joinAsync() {
    if (isStopped()) {
      return null;
    }
    return stopHandler;
  }

  /**
   * stop throws IllegalStateException when nothing is running, so restart needs an active process.
   */
  public void restart(long stopTimeout) throws Exception {
    stop(stopTimeout);
    start();
  }

  public void close() {
    log.debug("Shutting down...");
    // shutdown is set first so no later start can succeed, and listeners are cleared before
    // stopping, so they get no beforeStop or afterStop for this shutdown.
    shutdown = true;
    listenerHelper.clearListeners();
    try {
      stop(STOP_TIMEOUT_ON_SHUTDOWN);
    } catch (IllegalStateException e) {
      log.debug("Process was not running.");
    } catch (Throwable t) {
      log.debug("Unable to stop on shutdown:", t);
    }
  }

  private synchronized void onStopInternal() {
    if (isStopped())
      throw new IllegalStateException("Not started.");

    // Read before the flag is reset: true when stop or kill asked for this exit, false when the
    // process ended on its own.
    boolean order = stopping;
    
    /* Stop writing to old process. */
    if (inputHandler != null)
      inputHandler.setOut(null);

    process = null;
    pid = null;
    stopHandler = null;
    ProcessRegistry.getInstance().unset(command);

    // Listeners see the exit before the state becomes SHUTDOWN.
    listenerHelper.afterStop(order, exitCode);

    stopping = false;
    setState(State.SHUTDOWN);

    if (!order)
      handleStop(exitCode);
  }
  
  /**
   * Runs the strategy on its own thread, so it executes outside this monitor and the StopHandler
   * can finish.
   */
  private void handleStop(final int exitCode) {
    new Thread() {
      {
        setName("AfterStopHandler");
      }
      
      public void run() {
        strategy.handleStop(exitCode);
      }
    }.start();
  }
  /**
   * Same pattern for a failure of a running process, passing the reason given to setFailed.
   */
  private void handleRunningFailed(final String reason) {
    new Thread() {
      {
        setName("AfterFailHandler");
      }
      public void run() {
        strategy.handleRunningFailed(reason);
      }
    }.start();
  }

  public synchronized void addListener(ProcessListener listener) {
    listenerHelper.addListener(listener);
  }

  public synchronized void removeListener(ProcessListener listener) {
    listenerHelper.removeListener(listener);
  }

  /**
   * Per-run thread that blocks in waitFor; it reads process without the lock, since process is
   * assigned before this thread starts and cleared only by onStopInternal on this thread.
   */
  private class StopHandler extends Thread {
    public StopHandler() {
      setName("StopHandler");
    }

    public void run() {
      try {
        log.debug("Waiting for {} to stop...", process);
        exitCode = process.waitFor();
        log.debug("Stopped with status {}.", new Integer(exitCode));
        onStopInternal();
      } catch (InterruptedException e) {
        log.error("Interrupted:", e);
      }
    }
  }

}
