/*
 * Detects a JBoss install and builds its launch command. isFound needs lib/jboss-system.jar and
 * bin/run.bat or run.sh, and keeps that script and the run.conf path for later, so it must run
 * before setup and getRunCommand. setup then passes an existing run.conf to addInitCallToEnd.
 */
package com.talnolio.liverebel.server;

import com.talnolio.liverebel.BaseServerSetup;

import java.io.File;
import java.io.IOException;

public class JBossServerSetup extends BaseServerSetup {

  private File runScript;
  private File setEnvScript;

  public String getName() {
    return "JBoss";
  }

  public boolean isFound() {
    File jbossJar = new File(new File(context.getServerHome(), "lib"), "jboss-system.jar");
    if (!jbossJar.exists()) {
      return false;
    }

    File bin = new File(context.getServerHome(), "bin");
    runScript = new File(bin, context.isWindows() ? "run.bat" : "run.sh");
    if (!runScript.exists()) {
      return false;
    }

    // Recorded even when absent, because setup checks existence itself.
    setEnvScript = new File(bin, context.isWindows() ? "run.conf.bat" : "run.conf");

    return true;
  }

  public void setup() throws IOException {
    if (setEnvScript.exists()) {
      // setenv script is not required for JBoss
      addInitCallToEnd(setEnvScript);
    }
  }

  public String getRunCommand() {
    return new StringBuffer().append(context.getAgentDir().getRunScript()).append(" ").append(runScript).toString();
  }
}
