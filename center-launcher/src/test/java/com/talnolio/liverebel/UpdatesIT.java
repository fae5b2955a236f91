package com.talnolio.liverebel;

import static com.talnolio.liverebel.Archives.compile;
import static com.talnolio.liverebel.Archives.find;
import static com.talnolio.liverebel.Archives.liverebelXml;
import static com.talnolio.liverebel.Archives.location;
import static com.talnolio.liverebel.Archives.upload;
import static com.talnolio.liverebel.Archives.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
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
 * Deploying and updating an application on two Tomcats, each installed with lr-agent-installer.jar
 * and started through its daemon with the agent, as the README says, on one Command Center. The
 * tests run in order. The application's page answers its version (demo.Hello.greet()) and its
 * session. Requests come from 127.0.0.2: both daemons run on this machine, so a client from
 * 127.0.0.1 would look like the peer daemon that routes to them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdatesIT {

  private static final String JSP = "<%@ page session=\"false\" %><% javax.servlet.http.HttpSession s ="
      + " request.getSession(request.getParameter(\"session\") != null); %><%= new demo.Hello().greet() %>"
      + " <%= s == null ? \"-\" : s.getId() %>";

  private static Center center;
  private static Center admin;
  private static final int[] ports = new int[2];
  private static final String[] ids = new String[2];
  private static final Process[] servers = new Process[2];

  @BeforeClass
  public static void startAll() throws Exception {
    center = Center.start("updates");
    admin = center.newSession();
    admin.post("/login", "username", Center.USERNAME, "password", Center.PASSWORD);
    for (int i = 0; i < 2; i++) {
      servers[i] = startTomcat(i);
    }
    await("both servers running", () -> Pattern.compile(">RUNNING<").matcher(admin.get("/servers/index").body()).results().count() == 2);
    for (int v = 1; v <= 5; v++) {
      // a lambda and string concatenation: the center compares classes with invokedynamic
      String body = "public class Hello { private int n = " + v + "; public String " + (v == 5 ? "hi" : "greet")
          + "() { java.util.function.Supplier<String> s = () -> \"hello \" + n; return s.get(); } }";
      byte[] war = zip("WEB-INF/classes/demo/Hello.class", compile("Hello", body), "index.jsp", JSP, "liverebel.xml", liverebelXml("shop", "" + v));
      assertEquals(302, upload(admin, "/uploads/uploadFile", "file", "shop.war", war).statusCode());
    }
  }

  /** Installs a Tomcat as a user would, with the agent's settings for this machine, and starts it through the daemon. */
  private static Process startTomcat(int i) throws Exception {
    File dir = new File(center.home, "tomcat" + i);
    ports[i] = Center.freePort();
    Process server = center.installAndRunTomcat(dir, ports[i], new File(System.getProperty("installer.jar")),
        "liverebel.socket.addresses=" + ports[i] + "\nagent.host=127.0.0.1\n"
        + "liverebel.session.timeout=5000\nliverebel.session.check.interval=500\n",
        "-DserverHome=" + dir, "-Dliverebel.host=localhost", "-Dliverebel.port=" + center.port);
    ids[i] = find("rebel.jvm_id=(\\S+)", FileUtils.readFileToString(new File(dir, "lr-agent/conf/lr-agent.properties"), "UTF-8"));
    return server;
  }

  @AfterClass
  public static void stopAll() throws Exception {
    for (Process server : servers) {
      if (server != null) {
        List<ProcessHandle> tomcat = new ArrayList<>();
        server.descendants().forEach(tomcat::add);
        server.destroy();
        server.waitFor(30, TimeUnit.SECONDS);
        tomcat.forEach(ProcessHandle::destroyForcibly);
      }
    }
    if (center != null) {
      center.stop();
    }
  }

  private static void await(String what, Callable<Boolean> condition) throws Exception {
    Center.await(what, 180, condition);
  }

  /** GET /shop/ of a Tomcat from 127.0.0.2: "status greeting session" ("-" when none). */
  private static String get(int port, String session) throws IOException {
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port, InetAddress.getByName("127.0.0.2"), 0)) {
      socket.setSoTimeout(120000);
      socket.getOutputStream().write(("GET /shop/" + (session == null ? "" : "?session") + " HTTP/1.0\r\n"
          + (session == null || session.isEmpty() ? "" : "Cookie: JSESSIONID=" + session + "\r\n") + "\r\n").getBytes(StandardCharsets.UTF_8));
      InputStream in = socket.getInputStream();
      String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      String status = answer.substring(answer.indexOf(' ') + 1, answer.indexOf(' ') + 4);
      return status.equals("200") ? status + " " + answer.substring(answer.indexOf("\r\n\r\n") + 4).trim() : status;
    }
  }

  private static String follow(HttpResponse<String> redirect) throws Exception {
    assertEquals(redirect.body(), 302, redirect.statusCode());
    URI uri = URI.create(location(redirect));
    return admin.get(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())).body();
  }

  /** Starts an update of shop from its page's form; returns the activation's id. */
  private static String activate(String... form) throws Exception {
    List<String> fields = new ArrayList<>(List.of("appId", "shop"));
    Collections.addAll(fields, form);
    HttpResponse<String> response = admin.post("/activation/activate", fields.toArray(new String[0]));
    assertEquals(response.body(), 302, response.statusCode());
    return find("/activation/status\\?id=(\\d+)", location(response));
  }

  private static String status(String id) throws Exception {
    return admin.get("/activation/status?id=" + id).body();
  }

  private static void awaitState(String id, String state) throws Exception {
    await(state, () -> find("id=\"state\">(\\w+)<", status(id)).equals(state));
  }

  private static void assertAnswers(String greeting) throws IOException {
    for (int port : ports) {
      String answer = get(port, null);
      assertTrue(answer, answer.startsWith("200 " + greeting + " "));
    }
  }

  @Test
  public void test1DeployToBothServers() throws Exception {
    String page = follow(admin.post("/deploy/deploy", "appId", "shop", "verId", "1", "serverIds", ids[0], "serverIds", ids[1], "path", "shop"));
    assertTrue(page, page.contains("Deployed shop 1 successfully."));
    assertTrue(page.contains("action=\"/activation/activate\""));
    assertAnswers("hello 1");
  }

  @Test
  public void test2HotPatchAnswersEveryRequest() throws Exception {
    List<String> answers = Collections.synchronizedList(new ArrayList<>());
    CompletableFuture<Void> prober = CompletableFuture.runAsync(() -> {
      try {
        while (answers.isEmpty() || !answers.get(answers.size() - 1).startsWith("200 hello 2")) {
          answers.add(get(ports[0], null));
        }
      } catch (IOException e) {
        answers.add(e.toString());
      }
    });
    String id = activate("verId", "2", "mode", "HOTPATCH");
    awaitState(id, "FINISHED");
    prober.get(30, TimeUnit.SECONDS);
    assertTrue(answers.toString(), answers.stream().allMatch(a -> a.matches("200 hello [12] -")));
    assertAnswers("hello 2");
    assertTrue(status(id).contains("Finishing version change on"));
    await("the event", () -> admin.get("/events/index").body().contains("Updated shop to 2. <a href=\"/activation/status?id=" + id + "\">log</a>"));
  }

  @Test
  public void test3HotPatchPausedThenCanceled() throws Exception {
    String id = activate("verId", "3", "mode", "HOTPATCH", "pause", "true");
    awaitState(id, "PAUSED");
    assertTrue(status(id).contains("id=\"resume\""));
    assertAnswers("hello 3");
    assertEquals(200, admin.post("/activation/cancel?id=" + id).statusCode());
    awaitState(id, "CANCELED");
    assertAnswers("hello 2");
  }

  @Test
  public void test4OfflineRequestsWaitWhileBlocked() throws Exception {
    String id = activate("verId", "3", "mode", "OFFLINE", "pause", "true");
    awaitState(id, "PAUSED");
    CompletableFuture<String> waiting = CompletableFuture.supplyAsync(() -> {
      try {
        return get(ports[0], null);
      } catch (IOException e) {
        return e.toString();
      }
    });
    Thread.sleep(2000);
    assertFalse("a request waits while the servers are stopped", waiting.isDone());
    assertEquals(200, admin.post("/activation/resume?id=" + id).statusCode());
    awaitState(id, "FINISHED");
    assertTrue(waiting.get(60, TimeUnit.SECONDS), waiting.get().startsWith("200 hello 3 "));
    assertAnswers("hello 3");
  }

  @Test
  public void test5RollingKeepsEachSessionOnItsVersionUntilItEnds() throws Exception {
    // both sessions are kept alive until the test lets them end
    Map<Integer, String> sessions = new ConcurrentHashMap<>();
    Map<Integer, List<String>> answers = new ConcurrentHashMap<>();
    for (int port : ports) {
      sessions.put(port, find("200 hello 3 (\\S+)", get(port, "")));
      answers.put(port, Collections.synchronizedList(new ArrayList<>()));
    }
    CompletableFuture<Void> keeper = CompletableFuture.runAsync(() -> {
      try {
        while (!sessions.isEmpty()) {
          for (Map.Entry<Integer, String> s : sessions.entrySet()) {
            answers.get(s.getKey()).add(get(s.getKey(), s.getValue()));
          }
          Thread.sleep(500);
        }
      } catch (Exception e) {
        answers.get(ports[0]).add(e.toString());
      }
    });
    String id = activate("verId", "4", "mode", "ROLLING", "timeoutSeconds", "120");
    Pattern routing = Pattern.compile("Starting routing from [^\\[]*\\[[^\\]]*:(\\d+)\\]");
    await("the first server routing", () -> routing.matcher(status(id)).find());
    Matcher m = routing.matcher(status(id));
    m.find();
    int first = Integer.parseInt(m.group(1));
    int second = first == ports[0] ? ports[1] : ports[0];
    // the first server's session stays there on the old version; new ones go to the second
    assertEquals("200 hello 3 " + sessions.get(first), get(first, sessions.get(first)));
    sessions.remove(first);
    // the step logs this once the second server's daemon routes (its "Starting routing" line comes before)
    await("the second server routing", () -> status(id).split("Waiting until all sessions are routed from", -1).length == 3);
    String routed = get(second, null);
    assertTrue(routed, routed.startsWith("200 hello 4 "));
    assertEquals("200 hello 3 " + sessions.get(second), get(second, sessions.get(second)));
    String kept = sessions.remove(second);
    awaitState(id, "FINISHED");
    keeper.get(10, TimeUnit.SECONDS);
    assertTrue(answers.get(second).stream().allMatch(("200 hello 3 " + kept)::equals));
    assertAnswers("hello 4");
  }

  @Test
  public void test6StrategyFollowsTheChanges() throws Exception {
    String path = "/activation/determineActivationStrategy?appId=shop&verId=";
    String[][] cases = {{"2", "HOTPATCH"}, {"5", "ROLLING"}, {"5&serverIds=" + ids[0], "OFFLINE"}, {"5&ignoreWarnings=true", "HOTPATCH"}};
    for (String[] c : cases) {
      assertEquals(c[0], c[1], admin.getJson(path + c[0]));
    }
    assertEquals(409, admin.post("/activation/activate", "appId", "shop", "verId", "5", "serverIds", ids[0], "mode", "ROLLING").statusCode());
  }

  @Test
  public void test7Undeploy() throws Exception {
    String page = follow(admin.send(HttpRequest.newBuilder(URI.create(center.url("/undeploy/undeploy")))
        .header("Content-Type", "application/x-www-form-urlencoded").header("Referer", center.url("/apps/shop"))
        .POST(HttpRequest.BodyPublishers.ofString("appId=shop"))));
    assertTrue(page, page.contains("Application shop is succesfully undeployed."));
    for (int port : ports) {
      assertEquals("404", get(port, null));
    }
  }
}
