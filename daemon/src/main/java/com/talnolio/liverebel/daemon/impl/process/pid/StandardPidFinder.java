/*
 * Tries PID finders in order and returns the first non-null answer, or null when none finds the
 * PID. On Unix the reflective UnixProcessPidFinder runs first, and JpsPidFinder is added last in
 * every case. An exception from a finder is not caught here, so it stops the chain and reaches the
 * caller. getInstance returns one shared instance created when the class loads.
 */
package com.talnolio.liverebel.daemon.impl.process.pid;

import com.talnolio.liverebel.daemon.impl.process.ProcessCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default implementation of {@link PidFinder} tries to find PID on any platform, and uses either Unix-based or JPS implementation.
 * 
 * 
 */
public class StandardPidFinder implements PidFinder {

  private static final Logger log = LoggerFactory.getLogger(StandardPidFinder.class);

  private static final PidFinder INSTANCE = new StandardPidFinder();

  /**
   * Raw collection of PidFinder, tried in the order they were added.
   */
  private final Collection finders = new ArrayList();

  public static PidFinder getInstance() {
    return INSTANCE;
  }

  public StandardPidFinder() {
    // On systems that commons-lang does not report as Unix, only the jps-based finder is used.
    if (SystemUtils.IS_OS_UNIX) {
      finders.add(new UnixProcessPidFinder());
    }
    finders.add(new JpsPidFinder());
  }

  public String findPID(final ProcessCommand command, final Process process) throws Exception {
    for (final Iterator it = finders.iterator(); it.hasNext();) {
      final PidFinder finder = (PidFinder) it.next();

      final String result = finder.findPID(command, process);
      if (result != null) {
        log.debug("Found PID using {}: {}", finder, result);
        return result;
      }
    }

    log.debug("Could not find PID.");
    return null;
  }
}
