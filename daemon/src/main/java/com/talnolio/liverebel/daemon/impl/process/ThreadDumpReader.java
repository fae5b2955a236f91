package com.talnolio.liverebel.daemon.impl.process;

import com.talnolio.liverebel.daemon.impl.process.io.LineHandler;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread dump reader.
 * 
 */
public class ThreadDumpReader implements LineHandler {

  /** Logger. */
  private static final Logger log = LoggerFactory.getLogger(ThreadDumpReader.class);

  /** Timeout how long to wait for the thread dump to start. */
  private static final long THREAD_DUMP_START_TIMEOUT = 10000;

  /** Timeout how long to wait until following thread dump line appears. */
  private static final long THREAD_DUMP_UPDATE_TIMEOUT = 1000;
  
  /** Prefix of the first thread dump line, which goes on with the VM name. */
  private static final String THREAD_DUMP_START_LINE_PREFIX = "Full thread dump ";

  /** Prefix of the thread dump end. */
  private static final String HEAP_START_LINE = "Heap";

  /** NOP state. */
  private final LineHandler nop = new Nop();

  /** Checking for thread dump start state. */
  private final LineHandler checkforStart = new CheckforStart();

  /** Reading thread dump state. */
  private final Body body = new Body();

  /** Output lines' communicator. */
  private final ProcessHandler handler;

  /** Process killer. */
  private final ProcessKiller killer;

  /** Thread dump buffer. */
  private StringBuffer buffer;

  /** Current state. */
  private volatile LineHandler state = nop;

  /** If any changes occurred in the last {@link #THREAD_DUMP_UPDATE_TIMEOUT}. */
  private volatile boolean updated;

  /**
   * Creates a new thread dump reader with a specified process handler and process killer.
   * 
   * @param handler process handler
   * @param killer process killer
   */
  public ThreadDumpReader(final ProcessHandler handler, final ProcessKiller killer) {
    if (handler == null) {
      throw new IllegalArgumentException("ProcessHandler must be provided.");
    }
    if (killer == null) {
      throw new IllegalArgumentException("ProcessKiller must be provided.");
    }
    this.handler = handler;
    this.killer = killer;
    // From here on every process output line passes through line(), and lines are ignored while
    // the state is Nop.
    handler.getOutputHandlers().add(this);
  }

  /**
   * Delegates to a specific based on the state.
   * 
   * @param line the line
   */
  public void line(final String line) {
    // state is volatile and read without the lock, because output lines arrive on another thread.
    state.line(line);
  }

  /**
   * Adds the line to the internal buffer.
   * 
   * @param line the line
   */
  void add(final String line) {
    // The buffer is non-null only after CheckforStart has seen the start line.
    buffer.append(line).append(SystemUtils.LINE_SEPARATOR);
  }
  
  /**
   * Returns the thread dump.
   * 
   * @return the thread dump or null if not found
   * @throws Exception
   */
  public String dumpThreads() throws Exception {
    final String pid = handler.getPid();
    // The reader is armed before quit is sent, so a start line arriving before waitFor takes the
    // lock is still caught.
    prepare();
    try {
      killer.quit(pid);
    } catch (final Exception e) {
      setState(nop);
      throw e;
    }
    return waitFor(THREAD_DUMP_START_TIMEOUT);
  }

  /**
   * Prepares to receive the thread dump.
   */
  private synchronized void prepare() {
    // Only one dump at a time is allowed; a call while the state is not Nop throws.
    if (state != nop) {
      throw new IllegalStateException("Illegal state " + state);
    }
    // Cleared so that a dump that never starts yields no stale text.
    buffer = null;
    setState(checkforStart);
  }

  /**
   * Returns the thread dump if found in time. The specified timeout applies to the start of the thread dump; after
   * that it is read until no new lines arrive within {@link #THREAD_DUMP_UPDATE_TIMEOUT}.
   * 
   * @param timeout timeout
   * @return the thread dump or null if not found
   * @throws InterruptedException
   */
  private synchronized String waitFor(final long timeout) throws InterruptedException {
    // If the state is already Nop, the whole dump arrived before this method got the lock, and the
    // buffer holds it.
    if (state != nop) {
      log.debug("Waiting for thread dump for " + timeout + " ms...");
      if (waitForStart(timeout)) {
        waitForEnd();
      }
      log.debug("Finished waiting.");
      // Body here means the wait ended without a Heap section. A start timeout leaves
      // CheckforStart and no buffer. Either way the state goes back to Nop for the next dump.
      if (state != nop) {
        setState(nop);
      }
    }

    if (buffer == null) {
      log.debug("Could not find a thread dump.");
      return null;
    }

    log.debug("Thread dump found.");
    return buffer.toString();
  }

  /**
   * Waits until the thread dump starts.
   * 
   * @param timeout timeout
   * @return true if dump has started or false if not
   * @throws InterruptedException
   */
  private boolean waitForStart(final long timeout) throws InterruptedException {
    if (state != checkforStart) {
      return true;
    }
    
    // wait until state changes
    final long end = System.currentTimeMillis() + timeout;
    long remains;
    while ((remains = end - System.currentTimeMillis()) > 0) {
      wait(remains);
      if (state != checkforStart) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Waits until the thread dump ends.
   * 
   * @throws InterruptedException
   */
  private void waitForEnd() throws InterruptedException {
    while (state != nop) {
      // updated is set by setState and by each body line. If no line arrives within one 1000 ms
      // wait, the dump is taken as complete.
      updated = false;
      wait(THREAD_DUMP_UPDATE_TIMEOUT);
      if (!updated) {
        // assume we are done
        return;
      }
    }
  }

  /**
   * Sets a specified state as current.
   * 
   * @param state the state
   */
  private synchronized void setState(final LineHandler state) {
    log.debug("State change: {} -> {}", getStateName(this.state), getStateName(state));
    this.state = state;
    // update needed to fulfill already waiting for start of thread dump
    updated = true;
    notifyAll();
  }

  /**
   * Returns the state name.
   * 
   * @param state state instance
   * @return the state name
   */
  private static String getStateName(final LineHandler state) {
    // For example, "...ThreadDumpReader$Body" gives "Body".
    return state == null ? null : StringUtils.substringAfterLast(state.getClass().getName(), "$");
  }

  /**
   * Dumb state ignoring the lines during the process run.
   */
  private static class Nop implements LineHandler {
    public void line(final String line) {
    }
  }

  /**
   * State waiting for thread dump start.
   */
  private class CheckforStart implements LineHandler {
    public void line(final String line) {
      // Lines before the start prefix are ignored.
      if (line.startsWith(THREAD_DUMP_START_LINE_PREFIX)) {
        buffer = new StringBuffer();
        // A dump that ended without a Heap section may have left an unfinished section behind.
        body.section.setLength(0);
        add(line);
        setState(body);
      }
    }
  }

  /**
   * State waiting for thread dump end.
   */
  private class Body implements LineHandler {
    /** Section buffer. */
    private StringBuffer section = new StringBuffer();

    public void line(final String line) {
      updated = true;
      // collect data
      section.append(line).append(SystemUtils.LINE_SEPARATOR);

      // Sections end at an empty line, and only whole sections go into the buffer. A trailing
      // section with no empty line after it is left out.
      if ("".equals(line)) {
        // end of section
        final String s = section.toString();
        section.setLength(0);
        buffer.append(s);

        // check if is end of thread dump
        if (s.startsWith(HEAP_START_LINE)) {
          // The section starting with "Heap" is already in the buffer when the dump ends.
          setState(nop);
        }
      }
    }
  }
}
