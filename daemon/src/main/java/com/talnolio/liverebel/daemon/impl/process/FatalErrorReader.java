package com.talnolio.liverebel.daemon.impl.process;

import com.talnolio.liverebel.daemon.impl.process.io.LineHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flags output whose line equals the first line of a JVM fatal error report; the flag stays set
 * until beforeStart.
 */
public class FatalErrorReader extends ProcessListenerAdapter implements LineHandler {

  private static final Logger log =LoggerFactory.getLogger(com.talnolio.liverebel.daemon.impl.process.FatalErrorReader.class);

  private static final String FATAL_ERROR_START_LINE = "# A fatal error has been detected by the Java Runtime Environment:";

  /**
   * Volatile so a flag set by the thread feeding lines is seen by callers of hasFatalError.
   */
  private volatile boolean detected;

  public FatalErrorReader(ProcessHandler handler) {
    if (handler == null) {
      throw new IllegalArgumentException("ProcessHandler must be provided.");
    }
    // add as handler for the process output:
    handler.getOutputHandlers().add(this);
  }

  /**
   * This handler is supposed to be added into the process handler before it
   * starts. Otherwise this method should be synchronized.
   */
  public void beforeStart() {
    detected = false;
  }

  public void line(String line) {
    // Whole-line equality, so the line must match exactly, with no extra leading or trailing
    // whitespace.
    if (!detected && FATAL_ERROR_START_LINE.equals(line)) {
      detected = true;
      log.debug("Fatal error detected.");
    }
  }

  public boolean hasFatalError() {
    return detected;
  }

}
