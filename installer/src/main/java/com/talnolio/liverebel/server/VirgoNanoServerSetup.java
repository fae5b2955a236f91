/*
 * Recognises a Virgo Nano install by bin/startup and bin/dmk scripts (.bat on Windows, .sh
 * elsewhere) and runs startup through the agent run script. isFound records startup before
 * checking dmk, so getRunCommand depends on it.
 */
package com.talnolio.liverebel.server;

import com.talnolio.liverebel.BaseServerSetup;

import java.io.File;

public class VirgoNanoServerSetup extends BaseServerSetup {

  public String getName() {
    return "Virgo Nano Full";
  }

  private File runScript;

  public boolean isFound() {
    File bin = new File(context.getServerHome(), "bin");
    if (!bin.exists()) {
      return false;
    }

    runScript = new File(bin, context.isWindows() ? "startup.bat" : "startup.sh");

    return runScript.exists() && (
        new File(bin, context.isWindows() ? "dmk.bat" : "dmk.sh").exists());
  }

  public String getRunCommand() {
    return new StringBuffer().append(context.getAgentDir().getRunScript()).append(" ").append(runScript).toString();
  }

}
