package com.talnolio.liverebel.daemon.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * What `java -jar lr-daemon.jar ...` does before it supervises anything: the no-argument message,
 * the `stop` argument, the commands it only passes through, and the environment check.
 */
public class BootstrapIT {
  private static final File HOME = new File(TomcatDaemon.TARGET, "it/bootstrap");

  /** Runs the daemon jar in the agent home; returns "exit code: output". */
  private static String run(String javaHome, String... args) throws Exception {
    HOME.mkdirs();
    ProcessBuilder pb = new ProcessBuilder("java", "-jar", TomcatDaemon.DAEMON_JAR.getPath()).redirectErrorStream(true);
    pb.command().addAll(Arrays.asList(args));
    pb.environment().put("LR_AGENT_HOME", HOME.getPath());
    if (javaHome != null) {
      pb.environment().put("JAVA_HOME", javaHome);
    }
    Process p = pb.start();
    String out = TestCenter.read(p.getInputStream());
    return p.waitFor() + ": " + out.trim();
  }

  @Test
  public void printsUsageStopsAndPassesThrough() throws Exception {
    assertEquals("0: Please provide target command.", run(null));
    assertEquals("0: ", run(null, "stop"));
    String version = run(null, "-server", "-version");
    assertTrue(version, version.startsWith("0: ") && version.contains("version \"" + System.getProperty("java.specification.version")));
    assertTrue(FileUtils.readFileToString(new File(HOME, "logs/lr-daemon.log"), "UTF-8").contains("Bypass: true"));
  }

  @Test
  public void refusesTheAgentHomesOwnJava() throws Exception {
    String java = new File(HOME, "java").getCanonicalPath();
    assertEquals("1: Error! JAVA_HOME cannot be " + java, run(java, "-version"));
  }

  @Test
  public void failsToStartWithoutTheAgentJar() throws Exception {
    assertEquals("1: ", run(null, "-cp", "none", "Main"));
  }
}
