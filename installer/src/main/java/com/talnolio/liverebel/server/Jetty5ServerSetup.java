/*
 * Recognises Jetty 5 by lib/org.mortbay.jetty.jar plus start.jar in the server home, and launches
 * start.jar with java -jar through the agent run script. isFound sets startJar, so it must come
 * first.
 */
package com.talnolio.liverebel.server;

import com.talnolio.liverebel.BaseServerSetup;

import java.io.File;

public class Jetty5ServerSetup extends BaseServerSetup {

  public String toString() {
    return "Jetty 5";
  }

  private File startJar;

  public String getName() {
    return "Jetty";
  }

  public boolean isFound() {
    if (!new File(new File(context.getServerHome(), "lib"), "org.mortbay.jetty.jar").exists()) {
      return false;
    }
    startJar = new File(context.getServerHome(), "start.jar");
    return startJar.exists();
  }

  public String getRunCommand() {
    return new StringBuffer().append(context.getAgentDir().getRunScript()).append(" java -jar ").append(startJar).toString();
  }
}
