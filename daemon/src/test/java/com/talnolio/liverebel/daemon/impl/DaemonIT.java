package com.talnolio.liverebel.daemon.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The daemon jobs, each run as a user runs them: lr-daemon.jar supervising a real Tomcat with the
 * agent attached, commanded by a command center over HTTPS. The tests run in name order on one
 * daemon "a"; the routing test adds a second daemon "b".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DaemonIT {
  static TestCenter center;
  static TomcatDaemon a;
  static TomcatDaemon b;

  @BeforeClass
  public static void startDaemon() throws Exception {
    File keyStore = new File(TomcatDaemon.TARGET, "it/center.p12");
    keyStore.getParentFile().mkdirs();
    keyStore.delete();
    assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-alias", "center", "-keyalg", "RSA", "-dname", "CN=localhost",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", TestCenter.PASSWORD)
        .inheritIO().start().waitFor());
    center = new TestCenter(keyStore);
    a = new TomcatDaemon("a");
    a.start(center);
  }

  @AfterClass
  public static void stopAll() throws Exception {
    for (TomcatDaemon d : new TomcatDaemon[] {a, b}) {
      if (d != null) {
        d.stop();
      }
    }
    center.stop();
  }

  private static String call(TomcatDaemon d, String command, Object... params) throws Exception {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < params.length; i += 2) {
      map.put((String) params[i], params[i + 1]);
    }
    return center.call(d.daemonId(), command, map, 120).toString();
  }

  private static String session(String page) {
    Matcher m = Pattern.compile(" (\\w+)$").matcher(page);
    assertTrue(page, m.find());
    return m.group(1);
  }

  @Test
  public void test1SupervisesServerWithAgentAttached() throws Exception {
    assertTrue(center.inits.get(a.daemonId()).contains("\"version\":\"1.0.0-SNAPSHOT\""));
    // the page comes from Tomcat through the port the daemon holds for it
    String page = a.get(null);
    assertTrue(page, page.startsWith("200 a "));
    for (int i = 0; i < 100 && !center.events.toString().contains("\"state\":\"RUNNING\""); i++) {
      Thread.sleep(100);
    }
    assertTrue(center.events.toString(), center.events.toString().contains("\"state\":\"RUNNING\",\"sockets\":[{\"hostname\""));
  }

  @Test
  public void test2RestartsServerThatFailsOrDies() throws Exception {
    String pid = a.agent().getProperty("pid");
    assertEquals("200 ok", a.api("setStateFailed", "{\"reason\":\"test\"}"));
    String restarted = a.waitForAgent(pid);
    assertFalse(TomcatDaemon.isAlive(pid));

    TomcatDaemon.signal("SEGV", restarted);
    String again = a.waitForAgent(restarted);
    assertNotEquals(restarted, again);
    assertTrue(a.get(null).startsWith("200 a "));
  }

  @Test
  public void test3AnswersTheAgentApi() throws Exception {
    assertEquals("200 ok", a.api("heartbeat", ""));
    assertEquals("200 ok", a.api("serverReady", "{\"name\":\"Apache Tomcat\",\"version\":\"9.0\"}"));
    // a second port, of a protocol without sessions, passed through as it is, then given back
    int port = TomcatDaemon.freePort();
    String socketId = a.api("bindServerSocket", "{\"ip\":\"127.0.0.1\",\"port\":" + port + ",\"backlog\":5,\"protocol\":\"raw\"}").substring(4);
    assertEquals("/127.0.0.1:" + port, socketId);
    assertEquals("200 ok", a.api("activateServerSocket", "{\"socketId\":\"" + socketId + "\",\"connectionUrl\":\"http://127.0.0.1:" + a.serverPort + "\"}"));
    assertTrue(TomcatDaemon.request("http://127.0.0.1:" + port + "/", "GET", null, null).startsWith("200 a "));
    assertEquals("200 ok", a.api("acceptedSocket", "{\"socketAddrOnDaemon\":{\"ip\":\"127.0.0.1\",\"port\":1},"
        + "\"localAddr\":{\"ip\":\"127.0.0.1\",\"port\":2},\"remoteAddr\":{\"ip\":\"127.0.0.1\",\"port\":3}}"));
    assertEquals("200 ok", a.api("closeServerSocket", "{\"socketId\":\"" + socketId + "\"}"));
    for (int i = 0; i < 50 && TomcatDaemon.isListening(port); i++) {
      Thread.sleep(100); // the acceptor closes the port asynchronously
    }
    assertFalse(TomcatDaemon.isListening(port));
    assertTrue(a.api("nothing", "").startsWith("404 ERRORMSG: unrecognized command: /nothing"));
    assertTrue(a.api("callMeAt", "{}").startsWith("500 ERROR: java.lang.NullPointerException"));

    String pid = a.agent().getProperty("pid");
    assertEquals("200 ok", a.api("restartMe", ""));
    a.waitForAgent(pid);
  }

  @Test
  public void test4RunsRemoteCommands() throws Exception {
    assertEquals("200 \"pong\"", call(a, "ping"));
    assertEquals("200 \"1.0.0-SNAPSHOT\"", call(a, "getVersion"));
    assertEquals("200 true", call(a, "isStarted"));
    assertTrue(call(a, "dumpThreads").contains("Full thread dump"));
    assertEquals("404 Unknown command 'fly'.", call(a, "fly"));
    assertEquals("409 Already started.", call(a, "start"));

    // while blocked a request waits, and it is answered after unblocking
    assertEquals("200 null", call(a, "blockAllSockets"));
    assertEquals("200 \"BLOCKED\"", call(a, "getSocketBlockingStatus"));
    CompletableFuture<String> page = CompletableFuture.supplyAsync(() -> {
      try {
        return a.get(null);
      } catch (Exception e) {
        return e.toString();
      }
    });
    Thread.sleep(1500);
    assertFalse(page.isDone());
    assertEquals("200 null", call(a, "unblockSockets"));
    assertTrue(page.get(30, TimeUnit.SECONDS).startsWith("200 a "));
    assertEquals("200 \"UNBLOCKED\"", call(a, "getSocketBlockingStatus"));

    String logs = call(a, "getLogFiles");
    Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(logs);
    assertTrue(logs, id.find());
    assertTrue(call(a, "downloadLogFile", "id", id.group(1), "offset", 0L).contains("starting daemon"));
    assertEquals("409 Unknown log file 'x'.", call(a, "downloadLogFile", "id", "x", "offset", 0L));

    assertEquals("200 null", call(a, "setFailoverUrl", "url", "https://127.0.0.1:9443/"));
    assertTrue(FileUtils.readFileToString(new File(a.home, "conf/lr-agent.properties"), "UTF-8").contains("failoverNextServerPort=9443"));

    String pid = a.agent().getProperty("pid");
    assertEquals("200 null", call(a, "stop", "timeout", 20000L));
    assertEquals("200 false", call(a, "isStarted"));
    assertFalse(TomcatDaemon.isAlive(pid));
    assertEquals("200 null", call(a, "start"));
    pid = a.waitForAgent(pid);
    assertEquals("200 null", call(a, "restart", "timeout", 20000L));
    pid = a.waitForAgent(pid);
    assertEquals("200 null", call(a, "kill"));
    assertFalse(TomcatDaemon.isAlive(pid));
    assertEquals("200 null", call(a, "start"));
    a.waitForAgent(pid);
    assertTrue(a.get(null).startsWith("200 a "));
  }

  @Test
  public void test5RoutesNewSessionsToAnotherDaemon() throws Exception {
    b = new TomcatDaemon("b");
    b.start(center);
    String old = session(a.get(null));
    Map<String, Object> here = Collections.singletonMap("ip", (Object) "127.0.0.1");
    String bApi = call(b, "startAcceptingRouting", "addr", here);
    assertTrue(bApi, bApi.startsWith("200 \"http:"));
    String route = "{\"source\":{\"ip\":\"127.0.0.1\",\"port\":" + a.publicPort + "},\"target\":{\"ip\":\"127.0.0.1\",\"port\":" + b.publicPort + "}}";
    assertEquals("200 null", call(a, "startRouting", "routes", org.json.simple.JSONValue.parse("[" + route + "]"),
        "newPrivateAgentUrl", bApi.substring(5, bApi.length() - 1).replace("\\/", "/")));
    assertEquals("200 \"DRAINING\"", call(a, "getRoutingStatus"));

    // sessions stay on the server that made them; new ones go to b
    assertEquals("200 a " + old, a.get(old));
    String moved = session(a.get(null));
    assertEquals("200 b " + moved, a.get(moved));
    assertEquals("200 a " + old, a.get(old));

    assertEquals("200 null", call(a, "stopRouting"));
    assertEquals("200 \"RECLAIMING\"", call(a, "getRoutingStatus"));
    assertTrue(a.get(null).startsWith("200 a "));
    assertEquals("200 b " + moved, a.get(moved));
    assertEquals("200 null", call(a, "forceStopRouting"));
    assertTrue(a.get(moved).startsWith("200 a "));
    for (int i = 0; i < 100 && !center.events.toString().contains("noSessionsAreRouted"); i++) {
      Thread.sleep(100);
    }
    assertEquals("200 \"NO_ROUTING\"", call(a, "getRoutingStatus"));
    assertEquals("200 null", call(b, "stopAcceptingRouting", "addr", here));
  }

  @Test
  public void test6StopsWithTheServer() throws Exception {
    // Tomcat's own stop command passes the daemon by; the daemon whose server stopped exits with 1
    Process stop = b.daemon(Collections.<String>emptyList(), b.tomcatArgs("stop"));
    assertEquals(0, stop.waitFor());
    assertTrue(b.process.waitFor(60, TimeUnit.SECONDS));
    assertEquals(1, b.process.exitValue());

    // TERM stops the daemon and its server
    String pid = a.agent().getProperty("pid");
    a.process.destroy();
    assertTrue(a.process.waitFor(60, TimeUnit.SECONDS));
    assertFalse(TomcatDaemon.isAlive(pid));
    assertFalse(TomcatDaemon.isListening(a.publicPort));
  }
}
