package com.talnolio.liverebel.daemon.impl.process.pid;

import com.talnolio.liverebel.daemon.impl.process.ProcessCommand;

import java.io.IOException;
import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link PidFinder} implementation that uses Unix-based reflective call to the class "java.lang.UNIXProcess" to get the PID.
 * 
 * 
 */
public class UnixProcessPidFinder implements PidFinder {

  private static final Logger log = LoggerFactory.getLogger(UnixProcessPidFinder.class);

  public String findPID(final ProcessCommand command, final Process process) throws IOException {
    if (process != null) {
      // Up to Java 8 the process is a java.lang.UNIXProcess with a "pid" field. Any other Process
      // type gives the PID from Process.pid() (Java 9+), or else null, so the next finder is tried.
      if ("java.lang.UNIXProcess".equals(process.getClass().getName())) {
        try {
          final Field f = process.getClass().getDeclaredField("pid");
          // The field is not public, so access is forced. If that or the read fails, the error is
          // logged and null returned.
          f.setAccessible(true);
          return f.get(process).toString();
        } catch (final Exception e) {
          log.error("Unable to get PID:", e);
          return null;
        }
      }
      try {
        // Called reflectively: the module builds for release 8, whose Process has no pid().
        return Process.class.getMethod("pid").invoke(process).toString();
      } catch (final NoSuchMethodException e) {
        return null;
      } catch (final Exception e) {
        log.error("Unable to get PID:", e);
        return null;
      }
    }
    return null;
  }

}
