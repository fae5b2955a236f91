package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * A log file as the Command Center reads it (bus.task.LogFileInfo).
 */
public class LogFileInfos {

  public static Map getInfo(LogFile logFile) {
    Map result = new HashMap();
    result.put("id", logFile.getId());
    result.put("jvmStarted", new Long(logFile.started));
    result.put("started", new Long(logFile.started));
    // Only a file that no JVM writes to any more has finished.
    if (!logFile.active) {
      result.put("finished", new Long(logFile.file.lastModified()));
    }
    result.put("active", Boolean.valueOf(logFile.active));
    return result;
  }
}
