package com.talnolio.liverebel;

import static com.talnolio.liverebel.Archives.location;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Licences, configuration, feedback and help of one Command Center, whose update check and
 * feedback go to a receiver on this machine (set by -DupdateCheck.updateUrl and -Dfeedback.url).
 */
public class CenterSettingsIT {

  private static final String LATEST_VERSION = "9.9.9";
  private static HttpServer receiver;
  private static final List<String> received = new CopyOnWriteArrayList<>();
  private static Center center;

  @BeforeClass
  public static void startCenter() throws Exception {
    receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    receiver.createContext("/", exchange -> {
      byte[] body = exchange.getRequestBody().readAllBytes();
      received.add(exchange.getRequestURI().getPath() + " " + new String(body, StandardCharsets.ISO_8859_1));
      byte[] answer = (LATEST_VERSION + "\nsecond line\n").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    receiver.start();
    String base = "http://127.0.0.1:" + receiver.getAddress().getPort();
    center = Center.start("settings", "-DupdateCheck.updateUrl=" + base + "/latest", "-Dfeedback.url=" + base + "/feedback");
    assertEquals(302, center.post("/login", "username", Center.USERNAME, "password", Center.PASSWORD).statusCode());
  }

  @AfterClass
  public static void stopCenter() throws Exception {
    if (center != null) {
      center.stop();
    }
    receiver.stop(0);
  }

  private static String json(String path) throws Exception {
    return center.getJson(path);
  }

  /** POSTs one file as the multipart field name. */
  private static HttpResponse<String> upload(String path, String name, byte[] content, String... headers) throws Exception {
    String boundary = "b" + System.nanoTime();
    byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name
        + ".lic\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
    byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    byte[] body = new byte[head.length + content.length + tail.length];
    System.arraycopy(head, 0, body, 0, head.length);
    System.arraycopy(content, 0, body, head.length, content.length);
    System.arraycopy(tail, 0, body, head.length + content.length, tail.length);
    return center.send(HttpRequest.newBuilder(URI.create(center.url(path)))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .POST(HttpRequest.BodyPublishers.ofByteArray(body)), headers);
  }

  private static byte[] download(String path) throws Exception {
    return center.download(HttpRequest.newBuilder(URI.create(center.url(path)))).body();
  }

  private static String zipEntry(byte[] zip, String prefix) throws Exception {
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
        if (e.getName().startsWith(prefix)) {
          return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
      }
    }
    return null;
  }

  @Test
  public void licencesAreRefusedWithoutTheKeyAndNoLicenceSeatsShow() throws Exception {
    String index = center.get("/Licensing/index").body();
    assertTrue(index, index.contains("Seats: 0, servers connected: 0"));
    assertTrue(index.contains("No license (evaluation)"));
    assertEquals("0", json("/Licensing/countSeats"));

    HttpResponse<String> refused = upload("/Licensing/upload", "license", "not a licence".getBytes(StandardCharsets.UTF_8));
    assertTrue(location(refused).endsWith("/licensing/index"));
    assertTrue(center.get("/Licensing/index").body().contains("The license you uploaded is not a valid license file."));
    assertEquals("The license is not a ZT license.",
        upload("/Licensing/upload", "license", new byte[] {1, 2, 3}, "Accept", "application/json").body());
    center.post("/Licensing/upload");
    assertTrue(center.get("/Licensing/index").body().contains("No file uploaded."));

    assertEquals("0", center.send(HttpRequest.newBuilder(URI.create(center.url("/Licensing/deleteAll")))
        .POST(HttpRequest.BodyPublishers.noBody()), "Accept", "application/json").body());
    assertTrue(location(center.post("/Licensing/delete", "uid", "none")).endsWith("/licensing/index"));
    assertFalse(center.get("/Licensing/index").body().contains("Delete"));
  }

  @Test
  public void unverifiableLicenceFileInTheHomeStopsTheStart() throws Exception {
    Center other = new Center("settings-licence");
    Files.write(new File(other.home, "liverebel.lic").toPath(), "not a licence".getBytes(StandardCharsets.UTF_8));
    Process process = other.launch("-Dnosetup");
    try {
      assertTrue(process.waitFor(180, TimeUnit.SECONDS));
    } finally {
      process.destroyForcibly();
    }
    assertTrue(other.console(), other.console().contains("Could not start LiveRebel Command Center"));
    String log = new String(Files.readAllBytes(new File(other.home, "logs/lr-center.log").toPath()), StandardCharsets.UTF_8);
    assertTrue(log.contains("LicenseFileException occured : Problem accessing license file"));
    assertTrue("copied to the data folder", new File(other.home, "data/client.lic").isFile());
  }

  @Test
  public void agentPropertiesAreSavedFetchedAndReset() throws Exception {
    assertTrue(location(center.post("/Configuration/save", "props", "a.b=1\nrebel.c=two")).endsWith("/configuration/agent"));
    assertTrue(center.get("/Configuration/agent").body().contains("rebel.c=two"));
    Center agent = center.newSession();
    assertEquals("{\"a.b\":\"1\",\"rebel.c\":\"two\"}", agent.get("/comSatStation/getRebelProperties?agentId=x").body());

    center.post("/Configuration/reset");
    assertTrue(center.get("/Configuration/agent").body().contains("# Default agent properties."));
    assertEquals("{}", agent.get("/comSatStation/getRebelProperties?agentId=x").body());
  }

  @Test
  public void agentConnectionIsSavedAndWrittenIntoTheInstaller() throws Exception {
    Properties before = new Properties();
    before.load(new StringReader(zipEntry(download("/public/lr-agent-installer.jar"),
        "lr-agent/conf/lr-agent.properties")));
    assertEquals(String.valueOf(center.port), before.getProperty("liverebel.port"));

    HttpResponse<String> saved = center.post("/Configuration/saveConnection", "ip", "127.0.0.2", "hostInitializer", "USER",
        "port", "9443");
    assertTrue(location(saved).endsWith("/configuration/agentconnection"));
    String page = center.get("/Configuration/agentConnection").body();
    assertTrue(page, page.contains("value=\"127.0.0.2\"") && page.contains("value=\"9443\""));
    String props = zipEntry(download("/public/lr-agent-installer.jar"), "lr-agent/conf/lr-agent.properties");
    assertTrue(props, props.contains("liverebel.host=127.0.0.2") && props.contains("liverebel.port=9443"));
  }

  @Test
  public void feedbackIsZippedForDownloadAndSent() throws Exception {
    String form = center.get("/Feedback/index").body();
    assertTrue(form.contains("Command Center log"));
    HttpResponse<byte[]> zip = center.download(HttpRequest.newBuilder(URI.create(center.url("/Feedback/liveRebelFeedback")))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("lrConsoleLog=true&error=boom&comments=hello&feedbackType=download")));
    assertEquals(200, zip.statusCode());
    assertTrue(zipEntry(zip.body(), "installation.properties").contains("liverebel_version=1.0.0-SNAPSHOT"));
    assertTrue(zipEntry(zip.body(), "lr-center.log").contains("Listening for HTTPS"));
    assertEquals("boom\nhello", zipEntry(zip.body(), "feedback-comments-"));

    HttpResponse<String> sent = center.post("/Feedback/liveRebelFeedback", "comments", "sent", "feedbackType", "send");
    String status = location(sent).substring(location(sent).indexOf("/feedback/status"));
    String page = "";
    for (int i = 0; i < 60 && !(page = center.get(status).body()).contains("The feedback was sent."); i++) {
      Thread.sleep(500);
    }
    assertTrue(page, page.contains("The feedback was sent."));
    assertTrue(received.stream().anyMatch(r -> r.startsWith("/feedback ") && r.contains("name=\"lr-feedback\"")));
  }

  @Test
  public void helpShowsTheVersionAndTheUpdateFromTheUpdateUrl() throws Exception {
    assertEquals("1.0.0-SNAPSHOT", center.get("/Help/getVersion").body());
    assertTrue(json("/Help/index").contains("\"version\":\"1.0.0-SNAPSHOT\""));
    assertTrue(location(center.post("/Help/checkUpdate")).endsWith("/help/update"));
    assertTrue(received.toString(), received.contains("/latest liverebel-version=1.0.0-SNAPSHOT"));
    assertTrue(center.get("/Help/update").body().contains("the latest version is " + LATEST_VERSION + "."));
    assertTrue(center.get("/Help/index").body().contains("A new version is available."));
    for (String page : new String[] {"/Help/configure", "/Help/autoImport", "/Configuration/index", "/Tmp/index"}) {
      assertEquals(page, 200, center.get(page).statusCode());
    }
  }
}
