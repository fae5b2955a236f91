/*
 * Detects a JBoss 7 home and hooks the agent into its standalone startup: the environment script
 * gets an init call appended, and the run command puts the agent run script before standalone.sh
 * or standalone.bat.
 */
package com.talnolio.liverebel.server;

import com.talnolio.liverebel.BaseServerSetup;

import java.io.File;
import java.io.IOException;

public class JBoss7ServerSetup extends BaseServerSetup {

  private File runScript;
  private File setEnvScript;

  public String toString() {
    return "JBoss 7";
  }

  public String getName() {
    return "JBoss";
  }

  /**
   * Sets runScript and setEnvScript as it checks, so setup() and getRunCommand() depend on it
   * having returned true.
   */
  public boolean isFound() {
    File jbossJar = new File(context.getServerHome(), "jboss-modules.jar");
    if (!jbossJar.exists()) return false;
    File bin = new File(context.getServerHome(), "bin");
    runScript = new File(bin, context.isWindows() ? "standalone.bat" : "standalone.sh");
    if (!runScript.exists()) return false;
    setEnvScript = new File(bin, context.isWindows() ? "standalone.conf.bat" : "standalone.conf");
    if (!setEnvScript.exists()) {
      System.out.println("Found " + jbossJar.getPath() + " indicating jboss, but didn't find " + setEnvScript.getPath());
      return false;
    }
    return true;
  }

  public void setup() throws IOException {
    addInitCallToEnd(setEnvScript);
  }

  public String getRunCommand() {
    return context.getAgentDir().getRunScript() + " " + runScript;
  }

}
