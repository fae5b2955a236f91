/*
 * Runs a daemon thread that copies an input stream into an output stream one byte at a time,
 * flushing after every byte, until end of stream or an I/O error. Neither stream is closed here,
 * so the caller is responsible for closing the output.
 */
package com.talnolio.liverebel.daemon.impl.process.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxies {@link InputStream} to {@link OutputStream}.
 * 
 * 
 */
public class OutputStreamHandler extends Thread {

  private final Logger log;
  private final InputStream in;
  private final OutputStream out;

  public OutputStreamHandler(final String id, final InputStream in, final OutputStream out) {
    super();
    setName(id);
    setDaemon(true);

    log = LoggerFactory.getLogger(getClass().getName() + "." + id);

    this.in = in;
    this.out = out;
  }

  public void run() {
    log.debug("Started proxying {} to {}.", in, out);
    try {
      int b;
      while ((b = in.read()) != -1) {
        out.write(b);
        // Flushing after each byte makes output reach the target at once, e.g. a prompt with no
        // newline, at the cost of one flush per byte.
        out.flush();
      }
    } catch (final IOException e) {
      // Errors caused by the stream being closed are not reported
      final String m = e.getMessage();
      // Closed-stream messages end the copy without an error log. Unlike LineHandlerStreamHandler,
      // "Pipe broken" and "Write end dead" are still logged as errors here.
      if (m.equals("Stream closed")) {
        return;
      }
      if (m.equals("Bad file descriptor")) {
        return;
      }
      log.error("Error occurred:", e);
    } finally {
      log.debug("Finished.");
    }
  }
}
