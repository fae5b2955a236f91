package com.talnolio.javarebel;

import com.talnolio.liverebel.common.util.PropertyManager;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

/**
 * The agent's log: rebel.log.file if given, else a file of its own for each start (LogManager).
 * log=silent turns it off; logLevel sets its level (INFO).
 */
public class LoggingConfig {

  public static boolean isEnabled() {
    return !"silent".equalsIgnoreCase(PropertyManager.getProperty("log"));
  }

  /**
   * The file the agent logs to in this start.
   */
  public static LogFile getLogFile() {
    if (AgentInfo.usesLogManager()) {
      LogManager logManager = LogManager.getInstance();
      return new LogFile(logManager.getCurrentFile(), AgentInfo.getJvmStarted(), true);
    }
    return LogFileProvider.getLogFile();
  }

  public static void init() {
    if (!isEnabled()) return;
    if (AgentInfo.usesLogManager()) {
      LogManager.init();
    }
    File file = getLogFile().file;
    Properties props = new Properties();
    props.setProperty("log4j.reset", "true");
    props.setProperty("log4j.rootLogger", PropertyManager.getString("logLevel", "INFO") + ", file");
    props.setProperty("log4j.appender.file", "org.apache.log4j.FileAppender");
    props.setProperty("log4j.appender.file.File", file.getPath());
    props.setProperty("log4j.appender.file.layout", "org.apache.log4j.PatternLayout");
    props.setProperty("log4j.appender.file.layout.ConversionPattern", "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p [%t] %c - %m%n");
    // what commons-httpclient sends and receives, even at DEBUG
    props.setProperty("log4j.logger.httpclient.wire", "INFO");
    PropertyConfigurator.configure(props);
  }
}
