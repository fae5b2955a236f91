package com.talnolio.liverebel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.jar.JarInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Servers connect to the Command Center as the README has it: a Tomcat set up by the installer that
 * the Add Server wizard offers and started with lr-agent/bin/run.sh, so that it runs under
 * lr-daemon.jar with lr-agent.jar; SimServers (the daemon's client code in this JVM) stand for
 * further servers. The tests run in order on one center.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServersIT {

  private static final String ID = "tc1";
  private static Center center;
  private static Center admin;
  private static Center watcher;
  private static File installer;
  private static int port;
  private static Process daemon;
  private static final Map<String, SimServer> sims = new LinkedHashMap<>();

  @BeforeClass
  public static void startCenter() throws Exception {
    center = Center.start("servers");
    admin = center.newSession();
    admin.post("/login", "username", Center.USERNAME, "password", Center.PASSWORD);
    // a second browser polls the Servers page, so that it takes no flash message of the first
    watcher = center.newSession();
    watcher.post("/login", "username", Center.USERNAME, "password", Center.PASSWORD);
    System.setProperty("javax.net.ssl.trustStore", center.certificate().getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "secret");
  }

  @AfterClass
  public static void stopAll() throws Exception {
    for (SimServer sim : sims.values()) {
      sim.stop();
    }
    if (daemon != null) {
      daemon.descendants().forEach(ProcessHandle::destroyForcibly);
      daemon.destroyForcibly().waitFor();
    }
    if (center != null) {
      center.stop();
    }
  }

  /** The pid of the Tomcat JVM that the daemon runs, or "". */
  private static String tomcatPid() {
    return daemon.descendants().filter(p -> p.info().commandLine().orElse("").contains("catalina.startup.Bootstrap"))
        .map(p -> String.valueOf(p.pid())).findFirst().orElse("");
  }

  private static void await(String what, Callable<Boolean> condition) throws Exception {
    Center.await(what, 120, condition);
  }

  /** The page that a redirect leads to, as a browser shows it. */
  private static String follow(HttpResponse<String> response) throws Exception {
    assertEquals(302, response.statusCode());
    return admin.get(URI.create(response.headers().firstValue("Location").get()).getPath()).body();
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

  private static SimServer sim(String id, String state) {
    SimServer sim = new SimServer(center, id, id.replace("_daemon", ""), state);
    sims.put(id, sim);
    return sim;
  }

  @Test
  public void test1AddServerWizardInstallsATomcatThatConnects() throws Exception {
    String step1 = admin.get("/serveradd/step1").body();
    Matcher m = Pattern.compile("id=\"installer\" href=\"([^\"]+)\"").matcher(step1);
    assertTrue(step1, m.find());
    URI url = URI.create(m.group(1));
    HttpResponse<String> download = admin.get(url.getPath());
    assertEquals(200, download.statusCode());
    installer = new File(center.home, "tmp/lr-center-" + center.port + url.getPath());
    assertEquals(String.valueOf(installer.length()), download.headers().firstValue("Content-Length").orElse(""));
    Properties props = new Properties();
    try (JarInputStream in = new JarInputStream(new FileInputStream(installer))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null;) {
        if (e.getName().equals("lr-agent/conf/lr-agent.properties")) {
          props.load(in);
        }
      }
    }
    assertEquals(url.getHost(), props.getProperty("liverebel.host"));
    assertEquals(String.valueOf(center.port), props.getProperty("liverebel.port"));
    assertTrue(admin.get("/serveradd/step2").body().contains("lr-agent/bin/run.sh"));

    port = Center.freePort();
    daemon = center.installAndRunTomcat(new File(center.home, "tomcat"), port, installer, "liverebel.socket.addresses=" + port + "\nlogLevel=DEBUG\n",
        "-Did=" + ID, "-Dliverebel.host=localhost");
    await("Tomcat running under the daemon with the agent", () -> state(ID).equals("RUNNING"));
    assertTrue(follow(admin.get("/serveradd/added")).contains("Server successfully added"));
  }

  @Test
  public void test2ServerShowsThePortItsDaemonHoldsAndTheConnectEvent() throws Exception {
    assertTrue(row(ID), row(ID).contains("port " + port));
    String name = Pattern.compile("class=\"name\">([^<]+)<").matcher(row(ID)).results().findFirst().get().group(1);
    assertTrue(events().contains("Server " + name + " connected."));
    HttpResponse<String> all = watcher.get("/events/all?type=AGENT_CONNECTED");
    assertEquals(all.body(), 200, all.statusCode());
    assertTrue(all.body().contains("Server " + name + " connected."));
  }

  @Test
  public void test3ApplicationsOfAServerAreListed() throws Exception {
    sim("sim1_daemon", "RUNNING");
    // the daemon starts the server, whose agent comes later
    await("sim1's daemon", () -> state("sim1").equals("AGENT_DISCONNECTED"));
    SimServer agent = new SimServer(center, "sim1", "sim1", null);
    for (String app : new String[] {"shop", "blog"}) {
      Map<String, Object> info = new HashMap<>();
      info.put("id", app);
      info.put("contextPath", "/" + app);
      info.put("running", true);
      agent.applications.add(info);
    }
    sims.put("sim1", agent);
    await("the agent's applications", () -> state("sim1").equals("RUNNING") && row("sim1").contains("blog (/blog)"));
    assertTrue(row("sim1").contains("shop (/shop)"));
    Map<String, Object> started = new HashMap<>();
    started.put("id", "wiki");
    started.put("running", false);
    agent.push("onApplicationStart", started);
    await("the pushed application", () -> row("sim1").contains("wiki, stopped"));
  }

  @Test
  public void test4SystemEnvironmentOfTheServer() throws Exception {
    String page = admin.get("/servers/sysEnv?serverId=" + ID).body();
    assertTrue(page, page.contains("<td>LR_AGENT_HOME</td><td>" + new File(center.home, "tomcat/lr-agent") + "</td>"));
  }

  @Test
  public void test5Rename() throws Exception {
    String page = follow(admin.post("/servers/rename", "serverId", ID, "alias", "Tomcat one", "description", "first"));
    assertTrue(page.contains("Server Tomcat one aliased successfully."));
    assertTrue(row(ID).contains("Tomcat one"));
    assertTrue(row(ID).contains("first"));
  }

  /** The id of the log whose file name starts so on the server's Logs page, once listed. */
  private static String logId(String fileName) throws Exception {
    Pattern link = Pattern.compile("view\\?id=([^\"]+)\">" + Pattern.quote(fileName));
    await(fileName + " listed", () -> link.matcher(admin.get("/serverlogs/index?serverId=" + ID).body()).find());
    Matcher m = link.matcher(admin.get("/serverlogs/index?serverId=" + ID).body());
    assertTrue(m.find());
    return m.group(1);
  }

  /** The server's Logs page, where an action on its logs redirects. */
  private static String logsAfter(HttpResponse<String> response) throws Exception {
    assertTrue(response.headers().firstValue("Location").orElse("").endsWith("/serverlogs/index?serverId=" + ID));
    return admin.get("/serverlogs/index?serverId=" + ID).body();
  }

  /** The center's copy of the log. */
  private static byte[] raw(String logId) throws Exception {
    return admin.download(HttpRequest.newBuilder(URI.create(center.url("/serverlogs/viewRaw?id=" + logId)))).body();
  }

  private static String poll(String logId, long offset) throws Exception {
    return admin.getJson("/serverlogs/pollUpdates?id=" + logId + "&offset=" + offset);
  }

  @Test
  public void test5bLogsOfTheAgentAndTheDaemonAreDownloadedViewedAndStreamed() throws Exception {
    assertTrue(row(ID).contains("href=\"/serverlogs/index?serverId=" + ID + "\""));
    String agentLog = logId("lr-agent-" + ID + "-");
    String daemonLog = logId("lr-daemon-" + ID + "-");
    await("the daemon's log downloaded", () -> admin.get("/serverlogs/viewRaw?id=" + daemonLog).body().contains("starting daemon"));
    String view = admin.get("/serverlogs/view?id=" + daemonLog).body();
    Matcher offset = Pattern.compile("var offset = (\\d+);").matcher(view);
    assertTrue(view, offset.find());
    byte[] zip = admin.download(HttpRequest.newBuilder(URI.create(center.url("/serverlogs/zip?id=" + daemonLog)))).body();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      assertTrue(in.getNextEntry().getName().startsWith("lr-daemon-" + ID + "-"));
    }

    // a new line of the daemon (the getLogFiles that startLog asks for) streams into the page's polls
    admin.post("/serverlogs/startLog", "serverId", ID);
    long end = Long.parseLong(offset.group(1));
    String polled = "";
    for (int i = 0; i < 120 && !polled.contains("received: getLogFiles"); i++) {
      String answer = poll(daemonLog, end);
      Matcher total = Pattern.compile("\"total\":(\\d+)").matcher(answer);
      if (total.find()) {
        end = Long.parseLong(total.group(1));
        polled += answer;
      } else {
        assertEquals("null", answer);
        Thread.sleep(500);
      }
    }
    assertTrue(polled, polled.contains("received: getLogFiles"));

    String stopped = logsAfter(admin.post("/serverlogs/stopLog", "serverId", ID));
    assertTrue(stopped, stopped.contains("Stopped downloading server log.") && !stopped.contains("(downloading)"));
    assertEquals("\"eof\"", poll(daemonLog, raw(daemonLog).length));
    assertTrue(logsAfter(admin.post("/serverlogs/delete", "id", agentLog)).contains("Log file removed successfully."));
    assertFalse(admin.get("/serverlogs/index?serverId=" + ID).body().contains(agentLog));
    assertTrue(logsAfter(admin.post("/serverlogs/startLog", "serverId", ID)).contains("Started downloading server log."));
    assertEquals(agentLog, logId("lr-agent-" + ID + "-"));
    assertEquals(404, admin.get("/serverlogs/view?id=none").statusCode());
    assertEquals("\"eof\"", poll("none", 0));
  }

  @Test
  public void test6StateFollowsTheDaemonRestartingTomcat() throws Exception {
    File agentFile = new File(center.home, "tomcat/lr-agent/logs").listFiles((dir, name) -> name.startsWith("lr-agent-"))[0];
    String agentLog = logId("lr-agent-" + ID + "-");
    // the agent's log grows on (at DEBUG) past what the center has streamed of it when Tomcat crashes
    await("the agent's log ahead of the center's copy", () -> agentFile.length() > raw(agentLog).length);
    String pid = tomcatPid();
    new ProcessBuilder("kill", "-SEGV", pid).start().waitFor();
    await("the restart", () -> !state(ID).equals("RUNNING"));
    await("Tomcat running again", () -> state(ID).equals("RUNNING") && !tomcatPid().equals(pid));
    // the crashed JVM's agent log, streamed until then, is downloaded to its end once
    Pattern finished = Pattern.compile("view\\?id=" + Pattern.quote(agentLog) + "\">[^<]*</a></td>(<td>[^<]*</td>){2}\\s*<td>\\d+</td>");
    await("the finished agent log downloaded", () -> finished.matcher(admin.get("/serverlogs/index?serverId=" + ID).body()).find());
    Thread.sleep(31000); // a streamer that went on would append again within its 30 s poll interval
    assertArrayEquals(Files.readAllBytes(agentFile.toPath()), raw(agentLog));
  }

  @Test
  public void test7SixthServerIsRefusedUnlicensed() throws Exception {
    for (String id : new String[] {"sim2", "sim3", "sim4"}) {
      sim(id + "_daemon", id.equals("sim2") ? "SHUTDOWN" : "RUNNING");
      await(id, () -> !row(id).isEmpty());
    }
    SimServer sixth = sim("sim5_daemon", "RUNNING");
    await("the refusal", () -> events().contains("Server sim5 was refused: no licensed server seat is free."));
    assertEquals("", row("sim5"));
    assertFalse(sixth.isInitialized());
    SimServer lone = new SimServer(center, "sim6", "sim6", null);
    await("an agent without its daemon refused", () -> events().contains("Server sim6 was refused"));
    lone.stop();
    assertEquals("an unknown poller is told to connect again", 204, watcher.get("/commandcenter/longpoll?id=sim6").statusCode());
  }

  @Test
  public void test8StartStoppedServer() throws Exception {
    assertTrue(follow(admin.post("/servers/start", "serverId", ID)).contains("Server tc1 can not be started (the server is running)!"));
    assertEquals("SHUTDOWN", state("sim2"));
    String page = follow(admin.post("/servers/start", "serverId", "sim2"));
    assertTrue(page, page.contains("Server sim2 is successfully started!"));
    assertEquals(Arrays.asList("start"), sims.get("sim2_daemon").commands);
    await("sim2 running", () -> state("sim2").equals("AGENT_DISCONNECTED"));
  }

  @Test
  public void test9StoppedServersDisconnectAndAreDeleted() throws Exception {
    assertTrue(follow(admin.post("/servers/delete", "serverId", ID)).contains("Cannot remove a connected server."));
    daemon.destroy();
    daemon.waitFor();
    await("the daemon's and the agent's disconnect", () -> state(ID).equals("DISCONNECTED"));
    assertTrue(events().contains("Server Tomcat one disconnected."));
    await("the freed seat taken", () -> sims.get("sim5_daemon").isInitialized());

    String page = follow(admin.post("/servers/delete", "serverId", ID));
    assertTrue(page.contains("Server Tomcat one removed successfully."));
    assertEquals("", row(ID));
    for (String id : new String[] {"sim2", "sim3", "sim4", "sim5"}) {
      sims.get(id + "_daemon").stop();
    }
    await("sim2-5 disconnected", () -> Pattern.compile("class=\"state\"[^>]*>DISCONNECTED<")
        .matcher(watcher.get("/servers/index").body()).results().count() == 4);
    page = follow(admin.post("/servers/deleteDisconnected"));
    assertTrue(page, page.contains("4 servers removed."));
    assertEquals("RUNNING", state("sim1"));
  }
}
