package com.talnolio.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * What the agent keeps about a version beside its archive (versions/<id>.info): when the Command
 * Center added it and which server it was taken from, if any.
 */
public class VersionInfo {

  private static final String ADDED = "added";
  private static final String SERVER_DEPLOYED = "serverDeployed";
  private static final String TYPE = "type";

  private final Properties props = new Properties();

  /**
   * From the parameters of an upload: added (epoch millis) and serverDeployed.
   */
  public VersionInfo(Map params) {
    if (params.get(ADDED) != null) props.setProperty(ADDED, params.get(ADDED).toString());
    if (params.get(SERVER_DEPLOYED) != null) props.setProperty(SERVER_DEPLOYED, params.get(SERVER_DEPLOYED).toString());
  }

  public VersionInfo(File file) throws IOException {
    InputStream in = new FileInputStream(file);
    try {
      props.load(in);
    } finally {
      in.close();
    }
  }

  public Long getAdded() {
    String added = props.getProperty(ADDED);
    return added == null ? null : Long.valueOf(added);
  }

  public String getServerDeployed() {
    return props.getProperty(SERVER_DEPLOYED);
  }

  /**
   * The archive's type, e.g. "war"; also its file name's extension.
   */
  public String getType() {
    return props.getProperty(TYPE, "jar");
  }

  public void setType(String type) {
    props.setProperty(TYPE, type);
  }

  public void store(File file) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      props.store(out, null);
    } finally {
      out.close();
    }
  }

  /**
   * As the Command Center reads a version (ApplicationInfo.ApplicationVersionInfo).
   */
  public Map toMap(String id) {
    Map result = new HashMap();
    result.put("id", id);
    result.put(ADDED, getAdded());
    result.put(SERVER_DEPLOYED, getServerDeployed());
    return result;
  }

  public String toString() {
    return props.toString();
  }
}
