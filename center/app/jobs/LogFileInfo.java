/*
 * Captures a log file's id, owning server id, type, file and file name in plain fields, taken from
 * a LogFile entity.
 */
package jobs;

import java.io.File;

import models.LogFile;
import models.LogFileType;
import models.Server;

/**
 * Information about a log file.
 */
public class LogFileInfo {

  String id;
  String serverId;
  LogFileType type;
  File file;
  String name;

  /**
   * logFile.server and the file from getFile must be non-null, or construction fails.
   */
  public LogFileInfo(LogFile logFile) {
    this.id = logFile.id;
    Server server = logFile.server;
    this.serverId = server.id;
    this.type = logFile.type;
    this.file = logFile.getFile();
    this.name = file.getName();
  }

  @Override
  public String toString() {
    // Null for instances made with the no-argument constructor.
    return name;
  }

  /**
   * Empty constructor.
   */
  public LogFileInfo() {
    // no-op
  }

}
