/*
 * Holds a named script together with its ScriptSource and a timeout in seconds, and passes source
 * checks, reading and file filling on to that source.
 */
package com.talnolio.liverebel.util.exec;

import java.io.File;
import java.io.IOException;

/**
 * Script entity with a default timeout.
 *
 *
 */
public class Script {

  /**
   * In seconds, like the timeout field.
   */
  private static final long DEFAULT_TIMEOUT = 360;
  private final String name;
  private final ScriptSource source; // How to get the script
  private final long timeout; // in seconds

  public Script(String name, ScriptSource source) {
    this.name = name;
    this.source = source;
    timeout = Script.DEFAULT_TIMEOUT;
  }
  
  public Script(String name, ScriptSource source, long timeout) {
    this.name = name;
    this.source = source;
    // A timeout of 0 means the default, so Script(n, s, 0) gets 360 seconds; any other value,
    // including a negative one, is kept as given.
    this.timeout = timeout == 0 ? Script.DEFAULT_TIMEOUT : timeout; 
  }

  public boolean hasValidSource() {
    return source.isValidSource();
  }

  public String getSourceString() throws IOException {
    return source.getSource();
  }
  
  public String getName() {
    return name;
  }

  public long getTimeout() {
    return timeout;
  }
  
  /**
   * Fills the given file from the script source.
   */
  public boolean fillFile(File file) throws IOException {
    return source.fillFile(file);
  }

  public String toString() {
    return "Script: " + name + " [timeout = " + timeout + " s]: " + source;
  }
  
}
