package com.talnolio.liverebel.daemon.impl.process.io;

/**
 * Line-based output (for text files).
 * 
 * 
 */
public interface LineHandler {

  /**
   * Handles given line.
   * 
   * @param line
   *          line of text.
   */
  void line(String line);
}
