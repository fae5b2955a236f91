package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * lr-agent.jar as users run it: attached to a Tomcat 9 (from Maven Central, unpacked into target/
 * by the build), and as the java4 Install tool.
 */
public class AgentJarIT {
  static final File TARGET = new File("target").getAbsoluteFile();
  static final File JAR = new File(TARGET, "lr-agent.jar");

  @Test
  public void tomcatStartsWithTheIntegrationPlugin() throws Exception {
    File tomcat = new File(TARGET, "apache-tomcat-" + System.getProperty("tomcat.version", "9.0.98"));
    File base = new File(TARGET, "it/tomcat");
    int port = AgentIT.freePort();
    Files.createDirectories(new File(base, "conf").toPath());
    try (Stream<Path> conf = Files.list(new File(tomcat, "conf").toPath())) {
      for (Path file : (Iterable<Path>) conf::iterator) {
        Files.copy(file, base.toPath().resolve("conf").resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    Path serverXml = base.toPath().resolve("conf/server.xml");
    String xml = new String(Files.readAllBytes(serverXml), "UTF-8");
    Files.write(serverXml, xml.replace("port=\"8005\"", "port=\"" + AgentIT.freePort() + "\"")
        .replace("port=\"8080\"", "port=\"" + port + "\"").getBytes("UTF-8"));
    for (String dir : new String[] {"logs", "temp", "work", "webapps"}) {
      new File(base, dir).mkdirs();
    }
    File log = new File(base, "logs/lr-agent.log");
    log.delete();

    Process tomcatProcess = new ProcessBuilder("java", "-javaagent:" + JAR, "-Drebel.log.file=" + log,
        "-Dcatalina.home=" + tomcat, "-Dcatalina.base=" + base, "-Djava.io.tmpdir=" + new File(base, "temp"),
        "-cp", tomcat + "/bin/bootstrap.jar" + File.pathSeparator + tomcat + "/bin/tomcat-juli.jar",
        "org.apache.catalina.startup.Bootstrap", "start")
        .redirectErrorStream(true).redirectOutput(new File(base, "logs/tomcat.out")).start();
    try {
      String agentLog = "";
      for (int i = 0; i < 600 && !agentLog.contains("Server running"); i++) {
        Thread.sleep(100);
        agentLog = log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
      }
      assertInOrder(agentLog, "Starting plug-in org.zeroturnaround.javarebel.integration.IntegrationPlugin",
          "found a resource 'org/apache/catalina/startup/Bootstrap.class'", "Server init: tomcat",
          "Processed org.apache.catalina.core.StandardServer with org.zeroturnaround.javarebel.integration.ServerStartCBP",
          "Server running: tomcat");
      HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
      assertEquals(404, conn.getResponseCode());
    } finally {
      tomcatProcess.destroy();
      tomcatProcess.waitFor();
    }
  }

  @Test
  public void installWritesTheBootstrapJarAndTheLicenceServerRefuses() throws Exception {
    File dir = new File(TARGET, "it/install");
    dir.mkdirs();
    File bootstrap = new File(dir, "lr-agent-bootstrap.jar");
    bootstrap.delete();
    assertTrue(run("-Drebel.bootstrap=" + bootstrap, "-jar", JAR.getPath()).contains("Generated boostrap JAR"));
    try (JarFile jar = new JarFile(bootstrap)) {
      assertTrue(jar.getEntry("java/lang/ClassLoader.class") != null);
      Properties props = new Properties();
      try (InputStream in = jar.getInputStream(jar.getEntry("lr-agent-bootstrap.properties"))) {
        props.load(in);
      }
      assertEquals("1.0.0-SNAPSHOT", props.getProperty("rebel.version"));
      assertEquals(System.getProperty("java.runtime.version"), props.getProperty("java.runtime.version"));
    }

    File license = new File(dir, "license.txt");
    run("-cp", JAR.getPath(), "com.talnolio.javarebel.java4.Install", "-license", license.getPath());
    assertTrue(new String(Files.readAllBytes(license.toPath()), "UTF-8").contains("refused"));
    String offline = run("-cp", JAR.getPath(), "com.talnolio.javarebel.java4.Install", "-go-offline", "30");
    assertInOrder(offline, "You are not using", "FAILED: Could not acquire an off-line license token.");
    assertTrue(run("-cp", JAR.getPath(), "com.talnolio.javarebel.java4.Install", "-go-online")
        .contains("FAILED: Could not acquire an on-line license token."));
  }

  /** Runs java with the arguments; returns its output after a zero exit. */
  private static String run(String... args) throws IOException, InterruptedException {
    List<String> cmd = new ArrayList<String>(Arrays.asList("java"));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = IOUtils.toString(p.getInputStream(), "UTF-8");
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  private static void assertInOrder(String text, String... parts) {
    int at = 0;
    for (String part : parts) {
      at = text.indexOf(part, at);
      assertTrue("'" + part + "' in order in:\n" + text, at >= 0);
    }
  }
}
