package com.talnolio.liverebel.daemon.impl.process;

import com.talnolio.liverebel.daemon.impl.process.io.LineHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks the handler failed on the first OutOfMemoryError line from stdout or stderr in each run.
 */
public class OutOfMemoryReader extends ProcessListenerAdapter implements LineHandler {

  private static final Logger log = LoggerFactory.getLogger(com.talnolio.liverebel.daemon.impl.process.OutOfMemoryReader.class);

  private static final String PERM_GEN_ERROR = "java.lang.OutOfMemoryError: PermGen space";
  private static final String LINE_PREFIX = "java.lang.OutOfMemoryError";
  
  private final ProcessHandler handler;
  /**
   * Means both "already reported" and "disabled"; the stop callbacks set it so errors printed
   * during shutdown fail nothing.
   */
  private boolean found;

  public OutOfMemoryReader(ProcessHandler handler) {
    if (handler == null) {
      throw new IllegalArgumentException("ProcessHandler must be provided.");
    }
    this.handler = handler;
    handler.addListener(this);
    handler.addOutputAndErrorHandler(this);
  }

  /**
   * Resets the reader before the process has been started.
   */
  public synchronized void beforeStart() {
    found = false;
  }

  /**
   * This reader is not needed once the process is being stopped.
   */
  public synchronized void beforeStop() {
    found = true;
  }

  /**
   * This reader is not needed after the process has been stopped.
   */
  public synchronized void afterStop(boolean order, int exitValue) {
    found = true;
  }

  /**
   * Parses 'line' looking for OOM.
   */
  public void line(String line) {
    // PermGen is checked first because its line also starts with the prefix. Other errors match
    // only at line start, so "Exception in thread "main" java.lang.OutOfMemoryError" is not
    // reported.
    if (line.indexOf(PERM_GEN_ERROR) != -1) {
      onOutOfMemory(line, "OutOfMemory: PermGen space");
    } else if (line.startsWith(LINE_PREFIX)) {
      onOutOfMemory(line, "OutOfMemory");
    }
  }

  private void onOutOfMemory(String line, String error) {
    synchronized (this) { // report only the first occurrence
      if (found) {
        return;
      }
      found = true;
    }
    // The check-and-set above lets one caller per run reach here; the handler is called outside
    // this reader's monitor.
    log.info("Found: {}", line);
    handler.setFailed(error);
  }

}
