/*
 * Recognises OC4J 10 by bin/oc4j.cmd on Windows or bin/oc4j elsewhere, and starts that script with
 * -start through the agent run script. isFound records the script, so it must run before
 * getRunCommand; toString gives a label distinct from the shared name.
 */
package com.talnolio.liverebel.server;

import com.talnolio.liverebel.BaseServerSetup;

import java.io.File;

public class OC4J10JServerSetup extends BaseServerSetup {

  private File oc4jScript;

  public String toString() {
    return "OC4J 10";
  }

  public String getName() {
    return "OC4J";
  }

  public boolean isFound() {
    File bin = new File(context.getServerHome(), "bin");
    if (!bin.exists()) {
      return false;
    }

    oc4jScript = new File(bin, context.isWindows() ? "oc4j.cmd" : "oc4j");
    return oc4jScript.exists();
  }

  public String getRunCommand() {
    return new StringBuffer()
        .append(context.getAgentDir().getRunScript())
        .append(" ").append(oc4jScript).append(" -start")
        .toString();
  }


}
