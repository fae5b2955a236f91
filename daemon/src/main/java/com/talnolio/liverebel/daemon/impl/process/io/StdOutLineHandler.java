package com.talnolio.liverebel.daemon.impl.process.io;

/**
 * Handles standard output (out) by writing it to the {@link System#out}.
 * 
 * 
 */
public class StdOutLineHandler implements LineHandler {

  public void line(final String line) {
    System.out.println(line);
  }
}
