package com.talnolio.liverebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A primary Command Center and a fallback on this machine. The server-to-server calls pin the
 * primary's certificate to the built-in Command Center key, which is empty, so the fallback's own
 * calls are refused; the primary's Headless endpoints are called here as a fallback calls them.
 */
public class CenterFailoverIT {

  private static Center primary;
  private static Center fallback;

  @BeforeClass
  public static void startCenters() throws Exception {
    primary = Center.start("primary");
    fallback = Center.start("fallback");
    for (Center c : new Center[] {primary, fallback}) {
      assertEquals(302, c.post("/login", "username", Center.USERNAME, "password", Center.PASSWORD).statusCode());
    }
  }

  @AfterClass
  public static void stopCenters() throws Exception {
    for (Center c : new Center[] {primary, fallback}) {
      if (c != null) {
        c.stop();
      }
    }
  }

  private static String authToken() throws Exception {
    Matcher m = Pattern.compile("id=\"authToken\">([^<]+)<").matcher(primary.get("/Profile/index").body());
    assertTrue(m.find());
    return m.group(1);
  }

  /** A call of the fallback to the primary's Headless endpoint, with the auth token as Basic user. */
  private static HttpResponse<String> headless(String pathAndQuery, String user) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(primary.url("/Headless/" + pathAndQuery)));
    String auth = Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8));
    return primary.newSession().send(request, "Authorization", "Basic " + auth, "Accept", "application/json");
  }

  @Test
  public void fallbackRegistrationIsRefusedByThePinnedKey() throws Exception {
    fallback.post("/Fallback/saveNewConf", "host", "localhost", "port", String.valueOf(primary.port), "authToken", authToken());
    String page = fallback.get("/Fallback/index").body();
    assertTrue(page, page.contains("Failed to register this server at primary server, please recheck your input"));
    assertTrue(page.contains("Make this Command Center the fallback of a primary"));
    assertEquals("true", fallback.send(HttpRequest.newBuilder(URI.create(fallback.url("/Fallback/checkPrimary"))),
        "Accept", "application/json").body());
    assertEquals(403, fallback.post("/Headless/pushDB", "token", "unknown", "base64EncodedScript", "").statusCode());
  }

  /** How often the primary's pushes were refused by the pinned key so far (its log says so). */
  private static int refusedPushes() throws Exception {
    String log = new String(Files.readAllBytes(new File(primary.home, "logs/lr-center.log").toPath()), StandardCharsets.UTF_8);
    return log.split("Client is not trusted", -1).length - 1;
  }

  /** Waits for a push to end. */
  private static void awaitRefusedPushes(int count) throws Exception {
    for (int i = 0; i < 120 && refusedPushes() < count; i++) {
      Thread.sleep(500);
    }
    assertEquals(count, refusedPushes());
  }

  @Test
  public void primaryRegistersAFallbackAndSyncs() throws Exception {
    int refused = refusedPushes();
    String version = "version=1.0.0-SNAPSHOT";
    assertEquals(401, headless("registerAsFailover?port=" + fallback.port + "&" + version, "wrong").statusCode());
    assertEquals(409, headless("registerAsFailover?port=" + fallback.port + "&version=0.1", authToken()).statusCode());
    HttpResponse<String> registered = headless("registerAsFailover?port=" + fallback.port + "&" + version, authToken());
    assertEquals(200, registered.statusCode());
    String token = registered.body();
    awaitRefusedPushes(refused + 1);
    assertEquals(200, headless("heartbeat?time=1&type=SLAVE&token=" + token, "").statusCode());
    assertEquals(403, headless("heartbeat?time=1&type=SLAVE&token=x", "").statusCode());

    assertEquals(200, primary.send(HttpRequest.newBuilder(URI.create(primary.url("/Fallback/syncNow")))
        .POST(HttpRequest.BodyPublishers.noBody()), "Accept", "application/json").statusCode());
    awaitRefusedPushes(refused + 2);
    String page = primary.get("/Fallback/index").body();
    assertTrue(page, page.contains("The fallback of this Command Center is <b>https://127.0.0.1:" + fallback.port + "</b>"));
    assertTrue("no sync is recorded", page.contains("Last sync: never."));

    assertEquals("OK", headless("unregisterAsFailover?token=" + token, "").body());
    assertFalse(primary.get("/Fallback/index").body().contains("The fallback of this Command Center"));
  }
}
