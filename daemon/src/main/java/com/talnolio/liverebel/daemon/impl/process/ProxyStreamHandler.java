package com.talnolio.liverebel.daemon.impl.process;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles stream forwarding in a thread.
 * 
 */
class ProxyStreamHandler extends Thread {
  
  /** Logger. */
  private final Logger log;

  /** Input stream. */
  private final InputStream in;

  /** Output stream. */
  private final OutputStream out;

  /**
   * Creates a new handler.
   * 
   * @param id thread name
   * @param in input stream
   * @param out output stream
   */
  public ProxyStreamHandler(final String id, final InputStream in, final OutputStream out) {
    setName(id);
    this.log = LoggerFactory.getLogger(getClass().getName() + "." + id);
    this.in = in;
    this.out = out;
  }

  /**
   * Proxies everything from in to out.
   */
  public void run() {
    log.debug("Started proxying {} to {}.", in, out);
    try {
      // Buffered outputs are copied byte by byte with a flush after each byte, so data shows up at
      // once and interruption is checked between bytes. The bulk copy below never checks for
      // interruption.
      if (out instanceof BufferedOutputStream) {
        // proxy everything immediately
        int b;
        while ((b = in.read()) != -1) {
          if (isInterrupted()) {
            // The byte already read is dropped, not written.
            log.debug("Canceled, ignored " + b + " (" + (char)b + ").");
            break;
          }
          out.write(b);
          out.flush();
        }
        
      } else {
        // optimized data copy
        IOUtils.copy(in, out);
      }

    } catch (final IOException e) {
      // Failures only end the copy and are logged. Nothing is rethrown from the thread.
      log.error("Error occurred:", e);
      
    } catch (final Throwable t) {
      log.error("Error occurred:", new RuntimeException(t));
      
    } finally {
      log.debug("Finished.");
    }
  }
}
