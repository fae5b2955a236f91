package com.talnolio.javarebel;

import java.io.File;

/**
 * The single log file named by rebel.log.file (the daemon passes liverebel.agent.log as it).
 */
public class LogFileProvider {

  public static final String LOG_FILE = "rebel.log.file";

  public static LogFile getLogFile() {
    return new LogFile(new File(System.getProperty(LOG_FILE)).getAbsoluteFile(), AgentInfo.getJvmStarted(), true);
  }
}
