/*
 * Serves log files to remote tasks, either listing them as info entries or streaming one from a
 * given offset. Both handlers pick the source by AgentInfo.usesLogManager: a LogManager instance
 * holding several files, or the single file from LogFileProvider. The list handler returns null
 * when logging is disabled, while the download handler throws TaskConflict.
 */
package com.talnolio.javarebel;

import com.talnolio.liverebel.common.remote.commands.BoundedFilePartSource;
import com.talnolio.liverebel.common.remote.commands.TaskConflict;
import com.talnolio.liverebel.common.remote.commands.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.methods.multipart.PartSource;

class LogFileCommands {

  public static Object getLogFiles() {
    if (!LoggingConfig.isEnabled()) {
      return null;
    }
    List list = new ArrayList();
    if (AgentInfo.usesLogManager()) {
      LogManager logManager = LogManager.getInstance();
      if (logManager == null) {
        // A null manager means it has not been created yet; this is raised as
        // IllegalStateException, not TaskConflict.
        throw new IllegalStateException("Logging is not initialized yet.");
      }
      Collection logFiles = logManager.getLogFiles();
      for (Iterator it = logFiles.iterator(); it.hasNext();) {
        LogFile logFile = (LogFile) it.next();
        list.add(LogFileInfos.getInfo(logFile));
      }
    } else {
      LogFile logFile = LogFileProvider.getLogFile();
      list.add(LogFileInfos.getInfo(logFile));
    }
    return list;
  }

  public static PartSource downloadLogFile(Task task) throws Exception {
    String logFileId = (String) task.params.get("id");
    if (logFileId == null) {
      throw new TaskConflict("Id must be provided.");
    }

    // The offset parameter must arrive as a Long; other numeric types fail the cast.
    Long offset = (Long) task.params.get("offset");
    if (offset == null) {
      throw new TaskConflict("Offset must be provided.");
    }
    if (offset.longValue() < 0) {
      throw new TaskConflict("Offset must be non-negative.");
    }

    if (!LoggingConfig.isEnabled()) {
      throw new TaskConflict("Logging is disabled.");
    }

    File logFile = null;

    if (AgentInfo.usesLogManager()) {
      LogManager logManager = LogManager.getInstance();
      if (logManager == null) {
        throw new IllegalStateException("Logging is not initialized yet.");
      }
      logFile = logManager.getLogFile(logFileId);
    } else {
      LogFile file = LogFileProvider.getLogFile();
      // In single-file mode the id must equal that file's id, otherwise the check below reports it
      // unknown.
      if (logFileId.equals(file.getId())) logFile = file.file;
    }

    if(logFile == null) {
      throw new TaskConflict("Unknown log file '" + logFileId + "'.");
    }

    // The returned part source reads the file starting at the offset.
    return new BoundedFilePartSource(logFile, offset.longValue());
  }
}
