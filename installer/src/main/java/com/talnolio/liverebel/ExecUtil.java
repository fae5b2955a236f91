/*
 * Runs an external command and returns its standard output, waiting at most TIMEOUT. A daemon
 * helper thread reads the output to end of stream, destroys and waits for the process, then sets
 * finished and notifies under its own monitor. The caller waits on that same monitor until
 * finished or the deadline passes. On timeout the caller gets null and interrupts the thread. An
 * error caught in the thread is rethrown to the caller.
 */
package com.talnolio.liverebel;

import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for executing shell commands.
 */
class ExecUtil {

    private static final Logger log = LoggerFactory.getLogger(ExecUtil.class);

    /**
     * The number of milliseconds the caller waits, so 1000 is one second.
     */
    private static final long TIMEOUT = 1000L;

    public static String execute(final String[] command) throws Throwable {
        log.debug("Executing {}", Arrays.asList(command));
        // Each element is one argument. No shell parsing or quoting applies.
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
                        process.destroy();
                        process.waitFor();
                    }
                } catch (Throwable t) {
                    error = t;
                } finally {
                    // Set in finally so a waiting caller wakes even when reading fails.
                    synchronized (this) {
                        finished = true;
                        notifyAll();
                    }
                }
            }

            // returns null if the process did not finish within the timeout
            synchronized String waitFor(long timeout) throws Throwable {
                long start = System.currentTimeMillis();
                long end = start + timeout;
                // The loop handles early wakeups and recomputes the remaining time. Example: with
                // a 1000 ms budget and a wakeup after 400 ms, it waits 600 ms more.
                while (!finished) {
                    long time = end - System.currentTimeMillis();
                    if (time <= 0) {
                        log.debug("Executing {} timed out ({} ms)", Arrays.asList(command), new Long(timeout));
                        interrupt();
                        return null;
                    } else {
                        log.trace("Waiting for " + time + " ms");
                        wait(time);
                    }
                }
                long time = System.currentTimeMillis() - start;
                log.trace("Executed {} in {} ms", Arrays.asList(command), new Long(time));
                if (error != null) {
                    throw error;
                }
                return output;
            }
        }

        ProcessHandler handler = new ProcessHandler();
        // A daemon thread cannot keep the JVM running if it is still blocked on a timed-out
        // process.
        handler.setDaemon(true);
        handler.start();
        return handler.waitFor(TIMEOUT);
    }

}
