package com.talnolio.liverebel.daemon.impl.process;

import com.talnolio.liverebel.daemon.impl.process.io.LineHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoLogLineHandler implements LineHandler {
  
  private final Logger log;

  /**
   * The logger name comes from the caller, so each process's output can be routed by logging
   * configuration.
   */
  public InfoLogLineHandler(String name) {
    log = LoggerFactory.getLogger(name);
  }

  /**
   * Logs the line read from the process at info level.
   * 
   * @param line the line read from process.
   */
  public void line(String line) {
    log.info(line);
  }

}
