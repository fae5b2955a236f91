package com.talnolio.javarebel;

import com.talnolio.liverebel.common.util.AgentFileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The agent's own log files in the agent home's logs/: one a start, lr-agent-<start millis>.log.
 */
public class LogManager {

  private static final String PREFIX = "lr-agent-";
  private static final String SUFFIX = ".log";

  private static LogManager instance;

  private final File dir;
  private final long started;

  LogManager(File dir, long started) {
    this.dir = dir;
    this.started = started;
  }

  /**
   * Null until LoggingConfig has set logging up.
   */
  public static synchronized LogManager getInstance() {
    return instance;
  }

  static synchronized LogManager init() {
    instance = new LogManager(AgentFileUtil.getLogs(), AgentInfo.getJvmStarted());
    return instance;
  }

  public File getCurrentFile() {
    return new File(dir, PREFIX + started + SUFFIX);
  }

  /**
   * Oldest first; the current start's file is active.
   */
  public Collection getLogFiles() {
    List starts = new ArrayList();
    String[] names = dir.list(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.startsWith(PREFIX) && name.endsWith(SUFFIX);
      }
    });
    for (int i = 0; names != null && i < names.length; i++) {
      try {
        starts.add(Long.valueOf(names[i].substring(PREFIX.length(), names[i].length() - SUFFIX.length())));
      } catch (NumberFormatException e) {
        // not one of ours
      }
    }
    Collections.sort(starts);
    List result = new ArrayList();
    for (Iterator it = starts.iterator(); it.hasNext();) {
      long start = ((Long) it.next()).longValue();
      result.add(new LogFile(new File(dir, PREFIX + start + SUFFIX), start, start == started));
    }
    return result;
  }

  /**
   * The file of the start before this one, or null.
   */
  public LogFile getPreviousLogFile() {
    LogFile previous = null;
    for (Iterator it = getLogFiles().iterator(); it.hasNext();) {
      LogFile logFile = (LogFile) it.next();
      if (logFile.started < started) previous = logFile;
    }
    return previous;
  }

  public File getLogFile(String id) {
    for (Iterator it = getLogFiles().iterator(); it.hasNext();) {
      LogFile logFile = (LogFile) it.next();
      if (logFile.getId().equals(id)) return logFile.file;
    }
    return null;
  }
}
