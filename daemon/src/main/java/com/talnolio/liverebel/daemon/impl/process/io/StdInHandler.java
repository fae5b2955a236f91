package com.talnolio.liverebel.daemon.impl.process.io;

import java.io.OutputStream;

/**
 * Handles standard in by writing it to an {@link OutputStream}.
 * 
 * 
 */
public interface StdInHandler {

  /**
   * Target for standard-input bytes; StdInReplay also passes null here.
   */
  void setOut(final OutputStream out);
}
