package com.talnolio.liverebel.util.exec;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Environment variables for a started process. A new Env holds this JVM's own environment.
 */
public class Env {

  private final Map variables = new HashMap(System.getenv());

  /**
   * @return the variables as "name=value" strings, as Runtime.exec takes them.
   */
  public String[] getEnvp() {
    String[] result = new String[variables.size()];
    int i = 0;
    for (Iterator iter = variables.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();
      result[i++] = entry.getKey() + "=" + entry.getValue();
    }
    return result;
  }
}
