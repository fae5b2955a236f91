package com.talnolio.liverebel.daemon.impl.process;

import com.talnolio.liverebel.daemon.impl.process.io.StdInHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards the standard input to the process output if declared.
 * 
 */
public class StandardStdInHandler extends Thread implements StdInHandler {

  /** Logger. */
  private static final Logger log = LoggerFactory.getLogger(StandardStdInHandler.class);

  /** Input stream. */
  private final InputStream in;
  
  /** Output stream. */
  private OutputStream out;

  /**
   * Creates the handler with the input stream.
   * 
   * @param in input stream
   */
  public StandardStdInHandler(final InputStream in) {
    this.in = in;
    setName("StdInHandler");
    setDaemon(true);
    // The thread starts reading input as soon as it is constructed. It is a daemon thread, so
    // being blocked in read() does not keep the JVM alive.
    start();
  }

  /**
   * Sets the new process output stream.
   * 
   * @param out the output
   */
  public synchronized void setOut(final OutputStream out) {
    this.out = out;
    if (out == null) {
      log.debug("No output stream.");
    } else {
      log.debug("Using {}...", out);
    }
    // This wakes a writer blocked in waitForOut. Setting null makes the next write wait until a
    // new stream is installed.
    notifyAll();
  }

  /**
   * Forwards the standard input.
   */
  public void run() {
    log.debug("Started.");
    try {
      int b;
      while ((b = in.read()) != -1) {
        // Each byte is written while holding the lock, so setOut cannot swap the stream during a
        // write.
        write(b);
      }
      
      log.debug("Closing...");
      // At end of input the process stream is closed. If no stream is installed yet, this waits
      // for one first.
      close();
      
    } catch (final InterruptedException e) {
      // finish
      
    } catch (final InterruptedIOException e) {
      // ignore silently
      
    } catch (final Throwable t) {
      log.error("Error occurred:", t);
      
    } finally {
      log.debug("Finished.");
    }
  }

  /**
   * Writes a byte to the process output.
   * 
   * @param b the byte
   * @throws Exception
   */
  private synchronized void write(final int b) throws Exception {
    waitForOut();

    try {
      out.write(b);
      out.flush();
    } catch (final IOException e) {
      // After a "Bad file descriptor" error the current byte is lost and the output is cleared, so
      // the next byte waits for a new stream.
      handle(e);
    }
  }

  /**
   * Closes the process output once it is installed.
   * 
   * @throws Exception
   */
  private synchronized void close() throws Exception {
    waitForOut();

    try {
      out.close();
    } catch (final IOException e) {
      handle(e);
    }
  }

  /**
   * Waits until the process output is installed.
   * 
   * @throws InterruptedException
   */
  private void waitForOut() throws InterruptedException {
    if (out == null) {
      log.debug("Waiting for output stream...");
      while (out == null) {
        // wait() releases the monitor so setOut can run. The loop guards against spurious wakeups,
        // and callers must hold the lock.
        wait();
      }
      log.debug("Proxying to {}.", out);
    }
  }
  
  /**
   *  Handles the exception.
   *  
   * @param e the exception
   * @throws IOException if exception cannot be handled
   */
  private void handle(final IOException e) throws IOException {
    // The match is on the exact message text. Any other IOException reaches run() and ends
    // forwarding with an error log.
    if ("Bad file descriptor".equals(e.getMessage())) {
      log.debug("Writing failed: {}", e.getMessage());
      setOut(null);
    } else {
      throw e;
    }
  }
}
