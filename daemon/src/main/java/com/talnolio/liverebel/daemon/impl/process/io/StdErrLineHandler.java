package com.talnolio.liverebel.daemon.impl.process.io;

/**
 * Handles standard error (err) by writing it to {@link System#err}.
 * 
 * 
 */
public class StdErrLineHandler implements LineHandler {

  /**
   * Lines arrive without terminators, so println adds one back.
   */
  public void line(final String line) {
    System.err.println(line);
  }
}
