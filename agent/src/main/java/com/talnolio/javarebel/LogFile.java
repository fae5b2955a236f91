package com.talnolio.javarebel;

import java.io.File;

/**
 * One log file of the agent; the id stays the same while the file grows.
 */
public class LogFile {

  public final File file;
  public final long started;
  public final boolean active;

  public LogFile(File file, long started, boolean active) {
    this.file = file;
    this.started = started;
    this.active = active;
  }

  /**
   * Unique among all agents, e.g. "abc-1300000000000".
   */
  public String getId() {
    return AgentInfo.getId() + "-" + started;
  }
}
