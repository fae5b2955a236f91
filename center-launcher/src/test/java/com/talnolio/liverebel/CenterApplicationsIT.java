package com.talnolio.liverebel;

import static com.talnolio.liverebel.Archives.find;
import static com.talnolio.liverebel.Archives.liverebelXml;
import static com.talnolio.liverebel.Archives.location;
import static com.talnolio.liverebel.Archives.upload;
import static com.talnolio.liverebel.Archives.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.talnolio.liverebel.util.ZipDiffUtil;

/** Applications on the Command Center: uploads each way, versions, resources, deletes, an agent's versions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CenterApplicationsIT {

  private static Center center;
  private static Center admin;
  private static byte[] hello;

  @BeforeClass
  public static void startCenter() throws Exception {
    center = Center.start("applications");
    admin = center.newSession();
    admin.post("/login", "username", Center.USERNAME, "password", Center.PASSWORD);
    hello = Archives.compile("Hello", "public class Hello { public String greet() { return \"hello\"; } }");
  }

  @AfterClass
  public static void stopCenter() throws Exception {
    if (center != null) {
      center.stop();
    }
  }

  private static byte[] war(String appId, String version, String page) throws Exception {
    return appId == null ? zip("WEB-INF/classes/demo/Hello.class", hello, "index.html", page)
        : zip("WEB-INF/classes/demo/Hello.class", hello, "index.html", page, "liverebel.xml", liverebelXml(appId, version));
  }

  /** The page a redirect leads to, with the flash it carries. */
  private static String follow(HttpResponse<String> redirect) throws Exception {
    assertEquals(redirect.body(), 302, redirect.statusCode());
    return admin.get(URI.create(location(redirect)).getRawPath() + "?" + URI.create(location(redirect)).getRawQuery()).body();
  }

  private static String json(String path) throws Exception {
    return admin.getJson(path);
  }

  @Test
  public void aNoServerPageOffersAnUpload() throws Exception {
    assertTrue(admin.get("/").body().contains("href=\"/applications/add\""));
    assertTrue(admin.get("/applications/add").body().contains("name=\"file\""));
  }

  @Test
  public void archivesAreUploadedByThePageWithOrWithoutLiverebelXml() throws Exception {
    String list = follow(upload(admin, "/uploads/uploadFile", "file", "shop.war", war("shop", "1.0", "one")));
    assertTrue(list.contains("Version 1.0 uploaded successfully."));

    HttpResponse<String> dialog = upload(admin, "/uploads/uploadFile", "file", "shop.war", war(null, null, "two"));
    assertTrue(dialog.body().contains("The archive did not contain a liverebel.xml file."));
    String tempId = find("name=\"fileTempId\" value=\"([^\"]+)\"", dialog.body());
    list = follow(admin.post("/uploads/provideLiveRebelXmlContents", "fileTempId", tempId, "appId", "shop", "version", "2.0"));
    assertTrue(list.contains(">1.0<") && list.contains(">2.0<"));
    list = follow(upload(admin, "/uploads/uploadFile", "file", "shop.war", war("shop", "1.10", "ten")));
    assertTrue(list, list.indexOf(">1.0<") < list.indexOf(">1.10<") && list.indexOf(">1.10<") < list.indexOf(">2.0<"));

    assertTrue(follow(upload(admin, "/uploads/uploadFile", "file", "x.war", "not a zip".getBytes()))
        .contains("Not a valid archive file."));
    assertTrue(follow(upload(admin, "/uploads/uploadFile", "file", "shop.war", war("shop", "1.0", "again")))
        .contains("Version '1.0' already exists."));

    assertTrue(follow(admin.post("/uploads/saveDisplayName", "appId", "shop", "versionId", "1.0", "name", "First"))
        .contains("<td>First</td>"));
    assertTrue(follow(admin.post("/uploads/saveDisplayName", "appId", "shop", "versionId", "2.0", "name", "First"))
        .contains("Name 'First' is already used."));
  }

  @Test
  public void aParkedUploadIsDeletedWhenItsDialogIsCancelled() throws Exception {
    HttpResponse<String> dialog = upload(admin, "/uploads/uploadFile", "file", "a.war", war(null, null, "x"));
    String tempId = find("name=\"fileTempId\" value=\"([^\"]+)\"", dialog.body());
    File parked = new File(center.home, "tmp/lr-center-" + center.port + "/tmp/noxmluploads");
    int before = parked.list().length;
    admin.post("/uploads/clearIncompleteUpload", "fileTempId", tempId, "appId", "");
    assertEquals(before - 1, parked.list().length);
  }

  @Test
  public void theRawUploadPathStoresOrParksTheBodyForAnOverride() throws Exception {
    HttpResponse<String> raw = admin.send(HttpRequest.newBuilder(URI.create(center.url("/upload?appId")))
        .header("x-file-name", "raw.war").POST(HttpRequest.BodyPublishers.ofByteArray(war("raw", "1.0", "r"))));
    assertTrue(raw.body(), raw.body().contains("\"url\":\"/applications/versionlist?appId=raw\""));
    assertTrue(raw.body().contains("\"success\":true"));

    String parked = admin.send(HttpRequest.newBuilder(URI.create(center.url("/upload?overrideApp=copy&overrideVer=7")))
        .POST(HttpRequest.BodyPublishers.ofByteArray(war("raw", "1.0", "r")))).body();
    assertTrue(parked, parked.contains("\"override\":true"));
    String tempId = find("\"tempFileId\":\"([^\"]+)\"", parked);
    HttpResponse<String> done = admin.send(HttpRequest.newBuilder(URI.create(center.url("/uploads/provideLiveRebelXmlContents")))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("fileTempId=" + tempId + "&appId=copy&version=7")),
        "X-Requested-With", "XMLHttpRequest");
    assertTrue(done.body(), done.body().contains("\"url\":\"/applications/versionlist?appId=copy\""));
    assertTrue(admin.view("copy", "7", "liverebel.xml").contains("&lt;version&gt;7&lt;/version&gt;"));

    String refused = admin.send(HttpRequest.newBuilder(URI.create(center.url("/upload")))
        .POST(HttpRequest.BodyPublishers.ofString("no zip"))).body();
    assertEquals("{\"error\":\"Not a valid archive file.\"}", refused);
  }

  @Test
  public void aChangeSetIsAppliedToTheVersionItWasMadeFrom() throws Exception {
    upload(admin, "/uploads/uploadFile", "file", "d.war", war("diffed", "1.0", "one"));
    File dir = Files.createTempDirectory("diff").toFile();
    File one = new File(dir, "1.war");
    File three = new File(dir, "3.war");
    Files.write(one.toPath(), war("diffed", "1.0", "one"));
    Files.write(three.toPath(), zip("index.html", "three", "liverebel.xml", liverebelXml("diffed", "3.0")));
    File diff = new File(dir, "diff.zip");
    ZipDiffUtil.makeDiff(one, three, new ZipOutputStream(Files.newOutputStream(diff.toPath())), dir);

    String list = follow(upload(admin, "/uploads/uploadDiff", "diff", "diff.zip", Files.readAllBytes(diff.toPath()),
        "appId", "diffed", "from", "1.0"));
    assertTrue(list.contains("Version 3.0 uploaded successfully."));
    assertTrue(admin.view("diffed", "3.0", "index.html").contains(">three<"));
    assertEquals(404, admin.get("/resources/viewByPath?appId=diffed&verId=3.0&path=WEB-INF/classes/demo/Hello.class").statusCode());
    assertTrue(follow(upload(admin, "/uploads/uploadDiff", "diff", "diff.zip", Files.readAllBytes(diff.toPath()),
        "appId", "diffed", "from", "9.9")).contains("No version 9.9 is found for app diffed"));
  }

  @Test
  public void archivesDroppedIntoTheAutoImportFolderAreStoredOrSetAside() throws Exception {
    File dir = new File(center.home, "auto-import");
    dir.mkdirs();
    Files.write(new File(dir, "auto.war").toPath(), war("auto", "1.0", "a"));
    Files.write(new File(dir, "notes.txt").toPath(), "x".getBytes());
    Files.write(new File(dir, "broken.war").toPath(), zip("liverebel.xml", "<application><name>"));
    long end = System.currentTimeMillis() + 30000;
    while (new File(dir, "auto.war").exists() || !new File(dir, "broken.war.reason").exists()) {
      assertTrue("auto-import did not run", System.currentTimeMillis() < end);
      Thread.sleep(500);
    }
    assertTrue(json("/").contains("\"webAppId\":\"auto\",\"versions\":[\"1.0\"]"));
    assertTrue(new File(dir, "notes.txt.failed").exists());
    assertTrue(new String(Files.readAllBytes(new File(dir, "notes.txt.reason").toPath())).contains("only .jar, .war and .ear"));
    assertTrue(new String(Files.readAllBytes(new File(dir, "broken.war.reason").toPath())).contains("Invalid liverebel.xml"));
  }

  @Test
  public void aVersionsResourcesAreBrowsedViewedAndDownloaded() throws Exception {
    upload(admin, "/uploads/uploadFile", "file", "b.war", zip("index.html", "<b>page</b>", "WEB-INF/classes/demo/Hello.class",
        hello, "WEB-INF/lib/util.jar", zip("u/notes.txt", "in a library"), "liverebel.xml", liverebelXml("browsed", "1.0")));
    assertEquals("\"scanned\"", admin.get("/resources/getScanningStatus?appId=browsed&verId=1.0").body());
    assertTrue(admin.get("/resources/index?appId=browsed&verId=1.0").body().contains("/resources/root?id=browsed-1.0"));
    String root = admin.get("/resources/root?id=browsed-1.0").body();
    String webInf = admin.get("/resources/list?id=" + find("list\\?id=(\\d+)\">WEB-INF/", root)).body();
    assertTrue(webInf.contains(">classes/<"));
    assertTrue(admin.view("browsed", "1.0", "index.html").contains("&lt;b&gt;page&lt;/b&gt;"));
    String page = admin.view("browsed", "1.0", "WEB-INF/classes/demo/Hello.class");
    assertTrue(page, page.contains("public greet()Ljava/lang/String;") && page.contains("LDC &quot;hello&quot;"));

    assertTrue(admin.view("browsed", "1.0", "WEB-INF/lib/util.jar/u/notes.txt").contains(">in a library<"));

    String raw = admin.get("/resources/raw?appId=browsed&verId=1.0").body();
    String id = find("view\\?id=(\\d+)\">index.html<", raw);
    assertEquals("<b>page</b>", admin.get("/resources/download?id=" + id).body());
  }

  @Test
  public void metadataIsUploadedAndShownAndCleanupRulesAreChecked() throws Exception {
    upload(admin, "/uploads/uploadFile", "file", "m.war", war("meta", "1.0", "m"));
    assertEquals("false", upload(admin, "/uploads/uploadMetadata", "file", "m.json", "{\"build\":7}".getBytes(),
        "appId", "meta", "versionId", "1.0").body());
    assertEquals("{\"build\":7}", admin.get("/applications/getMetadata?appId=meta&versionId=1.0").body());
    assertTrue(admin.get("/applications/versionMetadata?verId=meta-1.0").body().contains("{&quot;build&quot;:7}"));

    HttpResponse<String> refused = admin.post("/applications/saveCleanup", "appId", "meta", "autoCleanup", "true",
        "keepVersionsCount", "0");
    assertEquals(409, refused.statusCode());
    assertTrue(refused.body().contains("'keep at least last' value should be at least one!"));
    assertEquals(200, admin.post("/applications/saveCleanup", "appId", "meta", "autoCleanup", "true", "keepVersionsCount", "2")
        .statusCode());
    assertTrue(admin.get("/applications/versionList?appId=meta").body().contains("name=\"keepVersionsCount\" value=\"2\""));
  }

  @Test
  public void versionsAndApplicationsAreDeleted() throws Exception {
    upload(admin, "/uploads/uploadFile", "file", "g.war", war("gone", "1.0", "1"));
    upload(admin, "/uploads/uploadFile", "file", "g.war", war("gone", "2.0", "2"));
    String list = follow(admin.post("/applications/deleteVersion", "appId", "gone", "verId", "2.0"));
    assertTrue(list.contains("Application gone 2.0 removed.") && !list.contains(">2.0<"));
    assertEquals(0, new File(center.home, "data/archives").list((dir, name) -> name.matches("gone-.*-2-0-.*")).length);

    assertTrue(follow(admin.post("/applications/delete", "appId", "gone")).contains("Application gone removed."));
    assertFalse(json("/").contains("\"gone\""));
    follow(admin.post("/applications/deleteUndeployed"));
    assertEquals("[]", json("/"));
  }

  @Test
  public void whenAnAgentReportsAVersionItIsDownloadedScannedAndItsEditModeSwitched() throws Exception {
    Agent agent = new Agent(center.newSession(), war("served", "1.0", "served"));
    try {
      agent.connect();
      long end = System.currentTimeMillis() + 60000;
      while (!admin.get("/resources/getScanningStatus?appId=served&verId=1.0").body().equals("\"scanned\"")) {
        assertTrue("not downloaded: " + agent.commands, System.currentTimeMillis() < end);
        Thread.sleep(500);
      }
      assertTrue(agent.commands.toString().contains("\"command\":\"download\",\"appId\":\"served\",\"verId\":\"1.0\""));
      assertTrue(admin.view("served", "1.0", "index.html").contains(">served<"));
      assertTrue(admin.get("/").body().contains("href=\"/apps/served\""));
      String deployments = admin.get("/apps/served").body();
      assertTrue(deployments.contains(">srv1</a>") && deployments.contains("<td>1.0</td>"));

      agent.editMode = true;
      assertTrue(follow(admin.post("/applications/enableEditVersionMode", "appId", "served", "serverId", "srv1"))
          .contains("<td>on</td>"));
      agent.editMode = false;
      admin.post("/applications/cancelEditVersionUpdate", "appId", "served", "serverId", "srv1");
      assertTrue(admin.get("/applications/editVersion?appId=served").body().contains("<td>off</td>"));

      follow(admin.post("/applications/deleteLocalInDeployments", "appId", "served", "serverId", "srv1"));
      assertFalse(admin.get("/apps/served").body().contains(">srv1</a>"));
    } finally {
      agent.close();
    }
  }

  /** Stands in for a server: its daemon and agent connect, and the agent answers the center's commands. */
  private static class Agent extends Thread {
    final Center session;
    final byte[] archive;
    final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    volatile boolean editMode;
    volatile boolean running = true;

    Agent(Center session, byte[] archive) {
      this.session = session;
      this.archive = archive;
    }

    void connect() throws Exception {
      postJson("/commandcenter/initDaemon", "{\"id\":\"srv1_daemon\",\"name\":\"srv1\",\"state\":\"RUNNING\"}");
      postJson("/commandcenter/init", "{\"id\":\"srv1\",\"name\":\"srv1\",\"deploySupported\":true}");
      start();
    }

    HttpResponse<String> postJson(String path, String json) throws Exception {
      return session.send(HttpRequest.newBuilder(URI.create(session.url(path))).header("Content-Type", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    String info() {
      return "{\"id\":\"served\",\"type\":\"war\",\"versions\":[{\"id\":\"1.0\",\"added\":1000}],\"activeVersion\":\"1.0\","
          + "\"running\":true,\"contextPath\":\"/served\",\"editMode\":" + editMode + "}";
    }

    @Override
    public void run() {
      while (running) {
        try {
          String task = session.get("/commandcenter/longpoll?id=srv1&last=0").body();
          String command = find("\"command\":\"(\\w+)\"", task);
          String answer = "/commandcenter/return" + Character.toUpperCase(command.charAt(0)) + command.substring(1)
              + "?taskId=" + find("\"taskId\":(\\d+)", task);
          commands.add(task);
          if (command.equals("download")) {
            upload(session, answer, "file", "served.war", archive);
          } else if (command.equals("getApplications")) {
            postJson(answer, "[" + info() + "]");
          } else if (command.endsWith("EditVersionMode")) {
            postJson(answer, info());
          } else if (!command.equals("nop")) {
            postJson(answer, "null");
          }
        } catch (Exception | AssertionError e) {
          // a poll that timed out or ended with the connection
        }
      }
    }

    void close() throws Exception {
      running = false;
      session.get("/commandcenter/close?id=srv1");
      join(70000);
    }
  }
}
