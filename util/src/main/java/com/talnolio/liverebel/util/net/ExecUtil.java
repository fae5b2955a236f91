/*
 * Runs an external command and returns its standard output, giving up after one second. A local
 * thread reads the output, then destroys and reaps the process, and records either the text or the
 * error. Meanwhile the caller blocks in waitFor on the same monitor until the thread marks itself
 * finished or the deadline passes. On timeout the result is null, and an error caught by the
 * reader thread is rethrown to the caller.
 */
package com.talnolio.liverebel.util.net;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ExecUtil {
  private static final Logger log = LoggerFactory.getLogger(ExecUtil.class);

  private static final long TIMEOUT = 1000L;

  public static String execute(final String command) throws Throwable {
    log.debug("Executing {}", command);
    final Process process = Runtime.getRuntime().exec(command);

    class ProcessHandler extends Thread {
      boolean finished;
      String output;
      Throwable error;

      public void run() {
        try {
          InputStream in = process.getInputStream();
          try {
            output = IOUtils.toString(in);
          } finally {
            IOUtils.closeQuietly(in);
            // Here the process is destroyed after its output is fully read. waitFor then reaps it.
            process.destroy();
            process.waitFor();
          }
        } catch (Throwable e) {
          error = e;
        } finally {
          synchronized (this) {
            finished = true;
            notifyAll();
          }
        }
      }

      /**
       * Recomputes the remaining time on every wake-up, so spurious or early notifications only
       * shorten the next wait: woken after 300 ms of 1000, it waits 700 more. wait releases the
       * monitor, which lets run set finished.
       */
      synchronized String waitFor(long timeout) throws Throwable {
        long start = System.currentTimeMillis();
        long end = start + timeout;
        while (!finished) {
          long time = end - System.currentTimeMillis();
          if (time <= 0) {
            log.debug("Executing {} timed out ({} ms)", command, new Long(timeout));
            interrupt();
            process.destroy();
            return null;
          }
          log.trace("Waiting for " + time + " ms");
          wait(time);
        }
        long time = System.currentTimeMillis() - start;
        log.trace("Executed {} in {} ms", command, new Long(time));
        if (error != null) {
          throw error;
        }
        return output;
      }
    }

    ProcessHandler handler = new ProcessHandler();
    // Daemon, so a reader stuck on a hung process does not keep the JVM alive.
    handler.setDaemon(true);
    handler.start();
    return handler.waitFor(TIMEOUT);
  }

}
