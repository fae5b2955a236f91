/*
 * Finds oc4j.jar first in the server home and then under j2ee/home. It launches whichever path
 * isFound settled on with java -jar through the agent run script.
 */
package com.talnolio.liverebel.server;

import com.talnolio.liverebel.BaseServerSetup;

import java.io.File;

public class OC4JServerSetup extends BaseServerSetup {

  private static final String JAR_NAME = "oc4j.jar";
  private File oc4jJar;

  public String getName() {
    return "OC4J";
  }

  public boolean isFound() {
    oc4jJar = new File(context.getServerHome(), JAR_NAME);
    if (!oc4jJar.exists()) {
      // This fallback path is kept even when absent.
      oc4jJar = new File(new File(new File(context.getServerHome(), "j2ee"), "home"), JAR_NAME);
    }
    return oc4jJar.exists();
  }

  public String getRunCommand() {
    return new StringBuffer()
        .append(context.getAgentDir().getRunScript())
        .append(" java -jar ").append(oc4jJar)
        .toString();
  }


}
