/*
 * Keeps a map from command text to PID in a properties file in the agent data directory, so a
 * later run can find a process launched before. The file is read once when the singleton is built,
 * and every set or unset rewrites the whole file. Read and write errors are only logged, leaving
 * the in-memory map as it is.
 */
package com.talnolio.liverebel.daemon.impl.process;

import com.talnolio.liverebel.common.util.AgentFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of previously launched processes. Allows to "reconnect" to the started processes.
 */
public class ProcessRegistry {

  private static final Logger log = LoggerFactory.getLogger(ProcessRegistry.class);

  private static final ProcessRegistry INSTANCE = new ProcessRegistry();
  public static ProcessRegistry getInstance() {
    return INSTANCE;
  }
  
  private final File file;
  private final Properties props;
  
  private ProcessRegistry() {
    file = new File(AgentFileUtil.getDataDir(), "lr-daemon-registry.properties");
    props = new Properties();
    if (file.exists())
      load();
  }

  /**
   * A null PID removes the entry, so set(command, null) acts like unset.
   */
  public void set(ProcessCommand command, String pid) {
    if (pid != null)
      props.setProperty(command.getCommand(), pid);
    else
      props.remove(command.getCommand());
      
    store();
  }

  public void unset(ProcessCommand command) {
    props.remove(command.getCommand());
    
    store();
  }

  /**
   * Returns null when no PID is recorded for the command.
   */
  public String get(ProcessCommand command) {
    return props.getProperty(command.getCommand());
  }

  private void load() {
    InputStream in = null;
    try {
      in = new FileInputStream(file);
      props.load(in);
    } catch (IOException e) {
      log.error("Unable to read " + file + ":", e);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  private void store() {
    OutputStream out = null;
    try {
      out = new FileOutputStream(file);
      props.store(out, null);
    } catch (IOException e) {
      log.error("Unable to write " + file + ":", e);
    } finally {
      IOUtils.closeQuietly(out);
    }
  }

}
