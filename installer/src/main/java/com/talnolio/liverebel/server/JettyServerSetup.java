/*
 * Recognises a Jetty install by bin/jetty.sh and start.jar in the server home, and isFound records
 * both for getRunCommand. On Windows the command runs start.jar with java -jar and setup writes an
 * options file. Elsewhere the command runs jetty.sh with the run argument.
 */
package com.talnolio.liverebel.server;

import com.talnolio.liverebel.BaseServerSetup;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class JettyServerSetup extends BaseServerSetup {

  private File jettySh;
  private File startJar;

  public String getName() {
    return "Jetty";
  }

  public boolean isFound() {
    File bin = new File(context.getServerHome(), "bin");
    if (!bin.exists()) {
      return false;
    }

    jettySh = new File(bin, "jetty.sh");
    if (!jettySh.exists()) {
      return false;
    }
    startJar = new File(context.getServerHome(), "start.jar");
    return startJar.exists();
  }

  public void setup() throws IOException {
    if (context.isWindows()) {
      // Written only on Windows, replacing any earlier lr-daemon.options in the agent conf
      // directory; its single option makes the JVM prefer the IPv4 stack.
      File opts = new File(context.getAgentDir().getConf(), "lr-daemon.options");
      FileUtils.writeStringToFile(opts, "-Djava.net.preferIPv4Stack=true");
    }
  }

  public String getRunCommand() {
    if (context.isWindows()) {
      return new StringBuffer().append(context.getAgentDir().getRunScript()).append(" java -jar ").append(startJar).toString();
    } else {
      return new StringBuffer().append(context.getAgentDir().getRunScript()).append(" ").append(jettySh).append(" run").toString();
    }
  }
}
