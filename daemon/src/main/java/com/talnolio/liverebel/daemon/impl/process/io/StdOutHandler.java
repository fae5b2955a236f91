package com.talnolio.liverebel.daemon.impl.process.io;

/**
 * Handles standard output (out and err).
 * 
 * 
 */
public interface StdOutHandler {

  /**
   * Each may hold a raw stream, line handlers, or both.
   */
  OutputHandler getOut();

  OutputHandler getErr();

}
