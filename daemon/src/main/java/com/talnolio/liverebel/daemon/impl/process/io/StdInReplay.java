/*
 * Feeds standard input through a StandardStdInHandler and keeps a copy so the same input can be
 * given to a later target. The first setOut call with a non-null stream wraps that stream in a
 * tee, so everything the handler writes to it is also recorded in memory. Each later non-null
 * setOut replaces the handler with one that reads back the recorded bytes.
 */
package com.talnolio.liverebel.daemon.impl.process.io;

import com.talnolio.liverebel.daemon.impl.process.StandardStdInHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.output.TeeOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles standard in by replaying it.
 * 
 * 
 */
public class StdInReplay implements StdInHandler {

  private final static Logger log = LoggerFactory.getLogger(StdInReplay.class);

  /**
   * Holds every byte written through the first non-null target. It is never reset.
   */
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  private StandardStdInHandler handler;
  private boolean recorded = false;

  public StdInReplay(final InputStream in) {
    super();
    handler = new StandardStdInHandler(in);
    log.debug("Using handler: {}", handler);
  }

  /**
   * Synchronized so that recorded and handler change together when setOut is called from several
   * threads.
   */
  public synchronized void setOut(OutputStream out) {
    // A null out changes neither the recording nor the replay. It is only passed on to the current
    // handler.
    if (out != null) {
      if (recorded) {
        // toByteArray takes a copy at this moment, so the replay holds only what was recorded up
        // to this call.
        handler = new StandardStdInHandler(new ByteArrayInputStream(buffer.toByteArray()));
        log.debug("Using handler: {}", handler);
      } else {
        out = new TeeOutputStream(out, buffer);
        recorded = true;
      }
    }
    handler.setOut(out);
  }
}
