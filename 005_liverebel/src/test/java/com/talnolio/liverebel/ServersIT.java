package com.talnolio.liverebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnolio.liverebel.daemon.impl.TestAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Servers connect to the Command Center: a Tomcat under lr-daemon.jar, as the README starts it,
 * with TestAgent (the daemon's test stand-in for lr-agent.jar) in it and a SimServer as its agent
 * on the center; more SimServers fill the unlicensed seats. The tests run in order on one center.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServersIT {

  private static final String ID = "tc1";
  private static Center center;
  private static Center admin;
  private static Center watcher;
  private static File keyStore;
  private static File base;
  private static int publicPort;
  private static Process daemon;
  private static SimServer agent;
  private static final List<SimServer> sims = new ArrayList<>();

  @BeforeClass
  public static void startCenter() throws Exception {
    center = Center.start("servers");
    admin = center.newSession();
    admin.post("/login", "username", Center.USERNAME, "password", Center.PASSWORD);
    // a second browser polls the Servers page, so that it takes no flash message of the first
    watcher = center.newSession();
    watcher.post("/login", "username", Center.USERNAME, "password", Center.PASSWORD);
    keyStore = new File(center.home, "tmp/lr-center-" + center.port + "/conf/certificate.jks");
    System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "secret");
  }

  @AfterClass
  public static void stopAll() throws Exception {
    for (SimServer sim : sims) {
      sim.stop();
    }
    if (daemon != null && daemon.isAlive()) {
      daemon.destroy();
      daemon.waitFor();
    }
    String pid = tomcat().getProperty("pid");
    if (pid != null) {
      new ProcessBuilder("kill", "-KILL", pid).start().waitFor();
    }
    if (center != null) {
      center.stop();
    }
  }

  /** Starts Tomcat through lr-daemon.jar pointed at the center, with TestAgent as its agent. */
  private static Process startDaemon() throws Exception {
    File dir = new File(center.home, "tomcat");
    File home = new File(dir, "lr-agent");
    base = new File(dir, "base");
    File tomcatHome = new File(System.getProperty("tomcat.home"));
    FileUtils.copyDirectory(new File(tomcatHome, "conf"), new File(base, "conf"));
    FileUtils.copyDirectory(new File(tomcatHome, "webapps/ROOT"), new File(base, "webapps/ROOT"));
    FileUtils.copyDirectory(new File(tomcatHome, "webapps/docs"), new File(base, "webapps/docs"));
    int serverPort = Center.freePort();
    publicPort = Center.freePort();
    File serverXml = new File(base, "conf/server.xml");
    FileUtils.writeStringToFile(serverXml, FileUtils.readFileToString(serverXml, "UTF-8")
        .replace("port=\"8005\"", "port=\"-1\"").replace("port=\"8080\"", "port=\"" + serverPort + "\""), "UTF-8");
    new File(base, "logs").mkdirs();
    new File(base, "temp").mkdirs();
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("Premain-Class", TestAgent.class.getName());
    manifest.getMainAttributes().putValue("Class-Path", TestAgent.class.getProtectionDomain().getCodeSource().getLocation().toString());
    new File(home, "lib").mkdirs();
    new JarOutputStream(new FileOutputStream(new File(home, "lib/lr-agent.jar")), manifest).close();
    List<String> command = Arrays.asList("java", "-Drebel.jvm_id=" + ID,
        "-Dliverebel.host=localhost", "-Dliverebel.port=" + center.port,
        "-Djavax.net.ssl.trustStore=" + keyStore, "-Djavax.net.ssl.trustStorePassword=secret",
        "-jar", System.getProperty("daemon.jar"),
        "-Dcatalina.home=" + tomcatHome, "-Dcatalina.base=" + base, "-Djava.io.tmpdir=" + new File(base, "temp"),
        "-Dtest.server.port=" + serverPort, "-Dtest.public.port=" + publicPort,
        "-XX:-CreateCoredumpOnCrash", "-XX:ErrorFile=" + new File(base, "logs/hs_err_%p.log"),
        "-cp", tomcatHome + "/bin/bootstrap.jar" + File.pathSeparator + tomcatHome + "/bin/tomcat-juli.jar",
        "org.apache.catalina.startup.Bootstrap", "start");
    ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
    pb.environment().put("LR_AGENT_HOME", home.getPath());
    return pb.redirectOutput(new File(dir, "daemon.out")).start();
  }

  /** What TestAgent wrote in the running Tomcat: its pid and the daemon's URL. */
  private static Properties tomcat() throws Exception {
    Properties props = new Properties();
    File file = new File(base == null ? new File("none") : base, "agent.properties");
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        props.load(in);
      }
    }
    return props;
  }

  private static void await(String what, Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 600; i++) {
      if (condition.call()) {
        return;
      }
      Thread.sleep(200);
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  private static String location(HttpResponse<String> response) {
    return response.headers().firstValue("Location").orElse("");
  }

  /** The Servers page after a redirect, as a browser shows it. */
  private static String follow(HttpResponse<String> response) throws Exception {
    assertEquals(302, response.statusCode());
    return admin.get(URI.create(location(response)).getPath()).body();
  }

  /** The row of the server on the Servers page, or "" when it is not listed. */
  private static String row(String serverId) throws Exception {
    Matcher m = Pattern.compile("<tr id=\"server-" + Pattern.quote(serverId) + "\">(.*?)</tr>", Pattern.DOTALL)
        .matcher(watcher.get("/servers/index").body());
    return m.find() ? m.group(1) : "";
  }

  private static String state(String serverId) throws Exception {
    Matcher m = Pattern.compile("class=\"state\"[^>]*>([A-Z_]+)<").matcher(row(serverId));
    return m.find() ? m.group(1) : "";
  }

  private static String events() throws Exception {
    return watcher.get("/events/index").body();
  }

  @Test
  public void test1AddServerWizardThenTheServerConnects() throws Exception {
    String step1 = admin.get("/serveradd/step1").body();
    Matcher m = Pattern.compile("id=\"installer\" href=\"([^\"]+)\"").matcher(step1);
    assertTrue(step1, m.find());
    URI url = URI.create(m.group(1));
    HttpResponse<String> download = admin.get(url.getPath());
    assertEquals(200, download.statusCode());
    File jar = new File(center.home, "tmp/lr-center-" + center.port + url.getPath());
    assertEquals(String.valueOf(jar.length()), download.headers().firstValue("Content-Length").orElse(""));
    Properties props = new Properties();
    try (JarInputStream in = new JarInputStream(new FileInputStream(jar))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null;) {
        if (e.getName().equals("lr-agent/conf/lr-agent.properties")) {
          props.load(in);
        }
      }
    }
    assertEquals(url.getHost(), props.getProperty("liverebel.host"));
    assertEquals(String.valueOf(center.port), props.getProperty("liverebel.port"));
    assertTrue(admin.get("/serveradd/step2").body().contains("lr-agent/bin/run.sh"));

    daemon = startDaemon();
    await("Tomcat running under the daemon", () -> state(ID).equals("AGENT_DISCONNECTED"));
    assertTrue(follow(admin.get("/serveradd/added")).contains("Server successfully added"));
  }

  @Test
  public void test2ServerIsRunningWithItsApplicationsAndConnectEvent() throws Exception {
    agent = new SimServer(center, ID, "Apache Tomcat", null);
    for (String app : new String[] {"ROOT", "docs"}) {
      Map<String, Object> info = new HashMap<>();
      info.put("id", app);
      info.put("contextPath", "/" + app);
      info.put("running", true);
      agent.applications.add(info);
    }
    await("the agent", () -> state(ID).equals("RUNNING") && row(ID).contains("docs (/docs)"));
    assertTrue(row(ID).contains("ROOT (/ROOT)"));
    assertTrue("the port the daemon holds", row(ID).contains("port " + publicPort));
    Map<String, Object> started = new HashMap<>();
    started.put("id", "examples");
    started.put("running", false);
    agent.push("onApplicationStart", started);
    await("the pushed application", () -> row(ID).contains("examples, stopped"));
    String name = Pattern.compile("class=\"name\">([^<]+)<").matcher(row(ID)).results().findFirst().get().group(1);
    assertTrue(events().contains("Server " + name + " connected."));
    HttpResponse<String> all = watcher.get("/events/all?type=AGENT_CONNECTED");
    assertEquals(all.body(), 200, all.statusCode());
    assertTrue(all.body().contains("Server " + name + " connected."));
  }

  @Test
  public void test3SystemEnvironment() throws Exception {
    String page = admin.get("/servers/sysEnv?serverId=" + ID).body();
    assertTrue(page, page.contains("<td>PATH</td><td>" + System.getenv("PATH") + "</td>"));
  }

  @Test
  public void test4Rename() throws Exception {
    String page = follow(admin.post("/servers/rename", "serverId", ID, "alias", "Tomcat one", "description", "first"));
    assertTrue(page.contains("Server Tomcat one aliased successfully."));
    assertTrue(row(ID).contains("Tomcat one"));
    assertTrue(row(ID).contains("first"));
  }

  @Test
  public void test5StateFollowsTheDaemonRestartingTomcat() throws Exception {
    String pid = tomcat().getProperty("pid");
    new ProcessBuilder("kill", "-SEGV", pid).start().waitFor();
    await("the restart", () -> !state(ID).equals("RUNNING"));
    await("Tomcat running again", () -> state(ID).equals("RUNNING") && !pid.equals(tomcat().getProperty("pid")));
  }

  @Test
  public void test6SixthServerIsRefusedUnlicensed() throws Exception {
    for (int i = 2; i <= 6; i++) {
      sims.add(new SimServer(center, "sim" + i + "_daemon", "sim" + i, i == 2 ? "SHUTDOWN" : "RUNNING"));
      if (i < 6) {
        String id = "sim" + i;
        await(id, () -> !row(id).isEmpty());
      }
    }
    await("the refusal", () -> events().contains("Server sim6 was refused: no licensed server seat is free."));
    assertEquals("", row("sim6"));
    assertFalse(sims.get(4).isInitialized());
    SimServer lone = new SimServer(center, "sim7", "sim7", null);
    await("an agent without its daemon refused", () -> events().contains("Server sim7 was refused"));
    lone.stop();
    assertEquals("an unknown poller is told to connect again", 204, watcher.get("/commandcenter/longpoll?id=sim7").statusCode());
  }

  @Test
  public void test7StartStoppedServer() throws Exception {
    assertTrue(follow(admin.post("/servers/start", "serverId", ID)).contains("Server tc1 can not be started (the server is running)!"));
    assertEquals("SHUTDOWN", state("sim2"));
    String page = follow(admin.post("/servers/start", "serverId", "sim2"));
    assertTrue(page, page.contains("Server sim2 is successfully started!"));
    assertEquals(Arrays.asList("start"), sims.get(0).commands);
    await("sim2 running", () -> state("sim2").equals("AGENT_DISCONNECTED"));
  }

  @Test
  public void test8StoppedServersDisconnectAndAreDeleted() throws Exception {
    assertTrue(follow(admin.post("/servers/delete", "serverId", ID)).contains("Cannot remove a connected server."));
    daemon.destroy();
    daemon.waitFor();
    await("the daemon's disconnect", () -> state(ID).equals("DAEMON_DISCONNECTED"));
    await("a freed seat taken", () -> sims.get(4).isInitialized());
    agent.stop();
    await("the agent's disconnect", () -> state(ID).equals("DISCONNECTED"));
    assertTrue(events().contains("Server Tomcat one disconnected."));

    String page = follow(admin.post("/servers/delete", "serverId", ID));
    assertTrue(page.contains("Server Tomcat one removed successfully."));
    assertEquals("", row(ID));
    sims.add(new SimServer(center, "sim6", "sim6", null));
    await("sim6's agent", () -> state("sim6").equals("RUNNING"));
    for (SimServer sim : sims.subList(0, 4)) {
      sim.stop();
    }
    await("sim2-5 disconnected", () -> Pattern.compile("class=\"state\"[^>]*>DISCONNECTED<")
        .matcher(watcher.get("/servers/index").body()).results().count() == 4);
    page = follow(admin.post("/servers/deleteDisconnected"));
    assertTrue(page, page.contains("4 servers removed."));
    assertEquals("RUNNING", state("sim6"));
  }
}
