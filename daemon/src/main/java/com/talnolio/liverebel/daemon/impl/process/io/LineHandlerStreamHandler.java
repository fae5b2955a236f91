/*
 * Runs a daemon thread that decodes an input stream as UTF-8 and hands each line, without its line
 * terminator, to a LineHandler until end of stream. The caller builds it with an id, which names
 * both the thread and the logger, and then calls start. The reader is closed in the finally block
 * whether the loop ends normally or by an error.
 */
package com.talnolio.liverebel.daemon.impl.process.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxies {@link InputStream} to {@link LineHandler}.
 * 
 * 
 */
public class LineHandlerStreamHandler extends Thread {

  private final Logger log;
  private final BufferedReader reader;
  private final LineHandler handler;

  public LineHandlerStreamHandler(final String id, final InputStream is, final LineHandler handler) {
    super();
    setName(id);
    // Marked as a daemon, so a pump still blocked on reading does not keep the JVM running.
    setDaemon(true);

    // Per-instance logger named after the class plus "." plus the id, e.g.
    // "...LineHandlerStreamHandler.StdOutLineHandler".
    log = LoggerFactory.getLogger(getClass().getName() + "." + id);

    final InputStreamReader in;
    try {
      in = new InputStreamReader(is, "UTF-8");
    } catch (final UnsupportedEncodingException e) {
      // The JVM must support UTF-8, so this branch is not expected to run.
      throw new RuntimeException(e);
    }
    reader = new BufferedReader(in);
    this.handler = handler;
  }

  public void run() {
    log.debug("Started proxying {} to {}.", reader, handler);
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        handler.line(line);
      }
    } catch (final IOException e) {
      // Errors caused by the stream being closed are not reported
      final String m = e.getMessage();
      // These messages mean the stream was closed underneath the reader, which is how the pump
      // normally ends when the process goes away. They return without an error log, and the
      // finally block still closes the reader.
      if (m.equals("Stream closed")) {
        return;
      }
      if (m.equals("Bad file descriptor")) {
        return;
      }
      if (m.equals("Pipe broken")) {
        return;
      }
      if (m.equals("Write end dead")) {
        return;
      }
      log.error("Error occurred:", e);
    } finally {
      try {
        reader.close();
      } catch (final IOException e) {
        log.error("Failed to close:", e);
      }
      log.debug("Finished.");
    }
  }
}
