package com.talnolio.liverebel;

import static com.talnolio.liverebel.Archives.compile;
import static com.talnolio.liverebel.Archives.liverebelXml;

import static com.talnolio.liverebel.Archives.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Comparing versions on the Command Center: a changed method body, a changed resource, a changed class shape. */
public class CenterComparisonIT {

  private static final String CHILD = "WEB-INF/classes/demo/Child.class";

  private static Center center;
  private static Center admin;

  @BeforeClass
  public static void startCenter() throws Exception {
    center = Center.start("comparison");
    admin = center.newSession();
    admin.post("/login", "username", Center.USERNAME, "password", Center.PASSWORD);
    byte[] base = compile("Base", "public class Base { }");
    byte[] child = compile("Child", "public class Child extends Base { public void extra() { } }");
    uploadVersion("1.0", hello("one"), base, child, "a");
    uploadVersion("1.1", hello("two"), base, child, "a");
    uploadVersion("1.2", hello("two"), base, child, "b");
    uploadVersion("2.0", hello("two"), base, compile("Child", "public class Child { }"), "b");
  }

  @AfterClass
  public static void stopCenter() throws Exception {
    if (center != null) {
      center.stop();
    }
  }

  private static byte[] hello(String greeting) throws Exception {
    return compile("Hello", "public class Hello { public String greet() { return \"" + greeting + "\"; } }");
  }

  private static void uploadVersion(String version, byte[] hello, byte[] base, byte[] child, String page) throws Exception {
    Archives.upload(admin, "/uploads/uploadFile", "file", "cmp.war", zip("WEB-INF/classes/demo/Hello.class", hello,
        "WEB-INF/classes/demo/Base.class", base, CHILD, child, "index.html", page, "liverebel.xml", liverebelXml("cmp", version)));
  }

  private static String compareJson(String from, String to) throws Exception {
    return admin.getJson("/comparison/compare?appId=cmp&full=true&baseId=" + from + "&verId=" + to);
  }

  private static String items(String from, String to, boolean full) throws Exception {
    return admin.get("/comparison/getDiffItems?appId=cmp&oldVerId=" + from + "&newVerId=" + to + "&full=" + full
        + "&page=1&length=100").body();
  }

  @Test
  public void onlyAChangedMethodBodyIsCompatible() throws Exception {
    String page = admin.get("/comparison/compare?appId=cmp&baseId=1.0&verId=1.1").body();
    for (long end = System.currentTimeMillis() + 30000; page.contains("Comparing the versions"); Thread.sleep(500)) {
      assertTrue(System.currentTimeMillis() < end);
      page = admin.get("/comparison/compare?appId=cmp&baseId=1.0&verId=1.1").body();
    }
    assertTrue(page, page.contains("<span id=\"compatibility\">Compatible</span>") && page.contains(">INFO</span>"));
    assertEquals("false", admin.get("/comparison/isComparing?appId=cmp&baseId=1.0&verId=1.1").body());
    assertTrue(compareJson("1.0", "1.1").contains("{\"level\":\"INFO\",\"path\":\"WEB-INF/classes/demo/Hello.class\","
        + "\"element\":\"class\",\"direction\":\"CHANGED\",\"events\":[{\"description\":\"Method bodies changed\",\"level\":\"INFO\"}]}"));
    assertTrue(admin.get("/comparison/checkCompatibility?appId=cmp&baseId=1.0&verId=1.1").body()
        .contains("<span id=\"level\">INFO</span>"));
  }

  @Test
  public void aChangedResourceIsShownSideBySide() throws Exception {
    String json = compareJson("1.1", "1.2");
    assertTrue(json, json.startsWith("{\"maxLevel\":\"INFO\",\"result\":\"Compatible\""));
    assertTrue(json.contains("{\"level\":\"INFO\",\"path\":\"index.html\",\"element\":\"resource\",\"direction\":\"CHANGED\""));
    assertFalse(json.contains(".class"));
    assertTrue(admin.get("/comparison/compareResource?appId=cmp&oldVerId=1.1&newVerId=1.2&path=index.html").body()
        .contains("<pre id=\"old\">a</pre></td><td><pre id=\"new\">b</pre>"));
  }

  @Test
  public void aRemovedMethodWarnsAndAChangedHierarchyIsIncompatible() throws Exception {
    String json = compareJson("1.2", "2.0");
    assertTrue(json, json.startsWith("{\"maxLevel\":\"ERROR\",\"result\":\"Incompatible\""));
    String items = items("1.2", "2.0", false);
    assertTrue(items, items.contains("ERROR: Superclass changed from demo.Base to java.lang.Object (needs a restart)"));
    assertTrue(items.contains("WARNING: Method extra()V removed (code that uses it fails)"));
    assertFalse("INFO items only in the full list", items.contains("liverebel.xml"));
    assertTrue(items("1.2", "2.0", true).contains("liverebel.xml"));
    assertTrue(admin.get("/comparison/compareResource?appId=cmp&oldVerId=1.2&newVerId=2.0&path=" + CHILD).body()
        .contains("public extra()V"));
  }

  @Test
  public void classesWithLambdasAndStringConcatenationAreComparedAndViewed() throws Exception {
    String indy = "WEB-INF/classes/demo/Indy.class";
    for (String version : new String[] {"1.0", "1.1"}) {
      Archives.upload(admin, "/uploads/uploadFile", "file", "indy.war", zip(indy, compile("Indy", "public class Indy { "
          + "public Runnable run(String s) { return () -> System.out.println(s + \"" + version + "\"); } }"),
          "liverebel.xml", liverebelXml("indy", version)));
    }
    String json = admin.getJson("/comparison/compare?appId=indy&full=true&baseId=1.0&verId=1.1");
    assertTrue(json, json.contains("{\"level\":\"INFO\",\"path\":\"" + indy + "\",\"element\":\"class\","
        + "\"direction\":\"CHANGED\",\"events\":[{\"description\":\"Method bodies changed\",\"level\":\"INFO\"}]}"));
    String page = admin.view("indy", "1.1", indy);
    assertTrue(page, page.contains("INVOKEDYNAMIC run(Ljava/lang/String;)Ljava/lang/Runnable;")
        && page.contains("INVOKEDYNAMIC makeConcatWithConstants(Ljava/lang/String;)Ljava/lang/String;"));
  }

  @Test
  public void diffItemsAskedBeforeAnyComparisonAreCompared() throws Exception {
    String items = items("1.1", "2.0", false);
    assertTrue(items, items.contains("ERROR: Superclass changed from demo.Base to java.lang.Object (needs a restart)"));
  }

  @Test
  public void aVersionComparedWithItselfHasNoChanges() throws Exception {
    assertEquals("{\"maxLevel\":\"NOP\",\"result\":\"No changes\",\"items\":[]}", compareJson("1.1", "1.1"));
    assertTrue(admin.get("/comparison/compare?appId=cmp&baseId=1.1&verId=1.1").body()
        .contains("<span id=\"compatibility\">No changes</span>"));
  }

  @Test
  public void approvalsGoIntoThePolicyWhichANewArchiveBringsBack() throws Exception {
    compareJson("1.0", "2.0");
    String descriptor = Archives.find("name=\"descriptor\" value=\"(-?\\d+)\"><input type=\"hidden\" name=\"description\" value=\""
        + CHILD, items("1.0", "2.0", false));
    String[] approval = {"appName", "cmp", "from", "1.0", "to", "2.0", "descriptor", descriptor, "approved", "true",
        "author", "ann", "comment", "restart planned", "description", CHILD};
    assertEquals(302, center.newSession().post("/diffItemApproval/addComment", approval).statusCode());
    assertFalse(items("1.0", "2.0", false).contains("value=\"restart planned\""));
    assertEquals(200, admin.post("/diffItemApproval/addComment", approval).statusCode());
    assertTrue(items("1.0", "2.0", false).contains("value=\"restart planned\""));
    String policy = admin.get("/comparison/generatePolicyFile?appId=cmp&from=1.0&to=2.0").body();
    assertTrue(policy, policy.contains("<item descriptor=\"" + descriptor + "\" approved=\"true\">")
        && policy.contains("<author>" + Center.USERNAME + "</author>") && policy.contains("<comment>restart planned</comment>"));

    HttpResponse<byte[]> archive = admin.download(HttpRequest.newBuilder(URI.create(center.url(
        "/comparison/generatePolicyArchive?appId=cmp&from=1.0&to=2.0"))));
    List<Object> entries = new ArrayList<Object>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(archive.body()))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        entries.add(entry.getName());
        entries.add(entry.getName().equals("liverebel.xml") ? liverebelXml("cmp", "2.1").getBytes() : in.readAllBytes());
      }
    }
    assertTrue(entries.contains("liverebel-policy.xml"));
    assertEquals(0, new File(center.home, "tmp/lr-center-" + center.port + "/tmp").list((dir, name) -> name.startsWith("tmp-policy-")).length);
    Archives.upload(admin, "/uploads/uploadFile", "file", "cmp.war", zip(entries.toArray()));
    compareJson("1.0", "2.1");
    assertTrue(items("1.0", "2.1", false).contains("value=\"restart planned\""));
  }
}
