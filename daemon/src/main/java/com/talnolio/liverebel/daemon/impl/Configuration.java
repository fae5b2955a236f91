package com.talnolio.liverebel.daemon.impl;

import com.talnolio.liverebel.common.ConfigurationSPI;
import com.talnolio.liverebel.common.util.BootstrapFileUtil;
import com.talnolio.liverebel.daemon.impl.util.PropertiesUtil;

import java.io.File;
import java.util.Properties;

/**
 * The daemon's settings: conf/lr-agent.properties of the agent home. A system property of the same
 * name wins over the file. PropertyManager creates the instance reflectively, and getInstance
 * returns that same instance.
 */
public class Configuration implements ConfigurationSPI {

  private static Configuration instance;

  private final File file = BootstrapFileUtil.getPropertiesfile();
  private final Properties props = new Properties();

  public Configuration() {
    PropertiesUtil.loadProperties(file, props);
    synchronized (Configuration.class) {
      if (instance == null) {
        instance = this;
      }
    }
  }

  public static synchronized Configuration getInstance() {
    if (instance == null) {
      new Configuration();
    }
    return instance;
  }

  public String getProperty(String name) {
    String value = System.getProperty(name);
    return value != null ? value : props.getProperty(name);
  }

  /**
   * A null value removes the setting.
   */
  public void setProperty(String name, String value) {
    if (value == null) {
      props.remove(name);
    } else {
      props.setProperty(name, value);
    }
  }

  public void save() {
    PropertiesUtil.store(props, file);
  }
}
