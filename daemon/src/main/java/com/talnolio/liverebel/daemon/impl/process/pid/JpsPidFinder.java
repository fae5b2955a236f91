/*
 * Finds a process PID by running "jps -lm" and matching its output against the command line that
 * started the process. findPID starts a JpsHandler thread, which runs jps and pumps its stdout and
 * stderr line by line into a JpsReader. Meanwhile the calling thread blocks in getPid until the
 * reader is finished by a match, a retry signal or the handler ending. A retry signal becomes a
 * RetryException, and the whole run is repeated up to three times with a pause between runs. The
 * process argument is not used.
 */
package com.talnolio.liverebel.daemon.impl.process.pid;

import com.talnolio.liverebel.daemon.impl.process.ProcessCommand;
import com.talnolio.liverebel.daemon.impl.process.io.LineHandler;
import com.talnolio.liverebel.daemon.impl.process.io.LineHandlerStreamHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link PidFinder} implementation that attempts to find PID on all platforms using "jps" utility.
 * 
 * 
 */
public class JpsPidFinder implements PidFinder {

  private static final Logger log = LoggerFactory.getLogger(JpsPidFinder.class);

  private static final int RETRY_MAX = 3;
  private static final long WAIT_BEFORE_RETRY = 3000;

  public String findPID(final ProcessCommand command, final Process process) throws InterruptedException {
    log.debug("Searching PID for: {}", command);

    // Worked example: with RETRY_MAX 3 the attempts are i = 0, 1 and 2. A sleep follows only
    // attempts 0 and 1, so there are at most two 3000 ms pauses before null is returned.
    for (int i = 0; i < RETRY_MAX; i++) {
      try {
        final JpsReader reader = new JpsReader(command.getCommand());
        final JpsHandler handler = new JpsHandler(reader);
        handler.start();

        try {
          return reader.getPid();
        } finally {
          // Once an answer is known, interrupting the handler stops a jps run that is still going.
          // The handler's finally block then destroys the jps process.
          handler.interrupt();
        }
      } catch (final RetryException e) {
        if (i < RETRY_MAX - 1) {
          log.debug("Retrying...");
          Thread.sleep(WAIT_BEFORE_RETRY);
        }
      }
    }
    return null;
  }

  static class RetryException extends Exception {
  }

  /**
   * Collects the result of one jps run. Its fields are set from the two stream threads and read by
   * the findPID thread, so they are guarded by its monitor.
   */
  private static class JpsReader implements LineHandler {
    private final String search;
    private boolean finished;
    private String pid;
    private boolean retry;

    private JpsReader(final String search) {
      this.search = search;
    }

    public void line(final String line) {
      log.debug(line);

      // Worked example: for the line "1234 com.example.Main arg", i is 4 and s is
      // "com.example.Main arg". The text before the space, "1234", is taken as the PID if s occurs
      // inside the search command.
      final int i = line.indexOf(' ');
      final String s = line.substring(i + 1);
      // The jps text must be a substring of the started command. An empty remainder is skipped,
      // because every string contains "".
      if (s.length() > 0 && search.indexOf(s) != -1) {
        setPid(line.substring(0, i));
      } else if ("Could not synchronize with target".equals(line) || "-- process information unavailable".equals(line) || "-- process information unavailable".equals(s)) {
        setRetry();
      }
    }

    /**
     * The first PID wins. Later matches are only logged, because finish has already woken the
     * waiter.
     */
    private synchronized void setPid(final String pid) {
      if (this.pid == null) {
        this.pid = pid;
        finish();
      } else {
        log.warn("Duplicate PID found for the command: {}", pid);
      }
    }

    /**
     * If retry is set before getPid reads the result, RetryException is thrown even when a PID was
     * also found, because getPidInternal checks retry first.
     */
    private synchronized void setRetry() {
      retry = true;
      finish();
    }

    /**
     * Called on a match, on a retry and from the finally block of JpsHandler. This releases the
     * waiter even when jps fails or matches nothing, in which case pid stays null.
     */
    synchronized void finish() {
      finished = true;
      notifyAll();
    }

    public synchronized String getPid() throws RetryException, InterruptedException {
      // If finish has already run, the result is returned at once without waiting.
      if (!finished) {
        wait();
      }
      return getPidInternal();
    }

    private String getPidInternal() throws RetryException {
      if (retry) {
        throw new RetryException();
      }
      return pid;
    }
  }

  private static class JpsHandler extends Thread {

    private final JpsReader reader;

    public JpsHandler(final JpsReader reader) {
      super();
      setName("JPS-Handler");

      this.reader = reader;
    }

    public void run() {
      Process process = null;
      try {
        // The -l flag prints the full main class or jar path, and -m prints the arguments passed
        // to main, so each line can be compared with the started command.
        final String command = "jps -lm";
        process = Runtime.getRuntime().exec(command);
        log.debug("Started {}.", process);

        final LineHandlerStreamHandler out = new LineHandlerStreamHandler("JPS-OutHandler", process.getInputStream(), reader);
        final LineHandlerStreamHandler err = new LineHandlerStreamHandler("JPS-ErrHandler", process.getErrorStream(), reader);
        out.start();
        err.start();

        // Waits for jps to exit, then joins both pumps so every line reaches the reader before
        // finish runs in the finally block. A nonzero exit code is only logged.
        int exit = process.waitFor();
        if (exit != 0) {
          log.error("Unexpexted exit code: " + exit);
        }

        out.join();
        err.join();
      } catch (final InterruptedException e) {
        log.debug("Cancelled process {}.", process);
      } catch (final Exception e) {
        log.error("Failed:", e);
      } finally {
        reader.finish();
        if (process != null) {
          try {
            process.destroy();
          } catch (final Exception e) {
            // ignore
          }
        }
      }
    }
  }
}
