package com.talnolio.javarebel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnolio.liverebel.common.util.AgentFileUtil;
import com.talnolio.liverebel.daemon.impl.TestCenter;
import com.talnolio.liverebel.util.ZipDiffUtil;

import java.io.File;
import java.net.URI;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.javarebel.HostIntegrationFactory;

/**
 * Each command family as the Command Center runs it: through the agent's remote session, polling
 * a TestCenter, in this JVM (without the host's class reloading). TinyServer is the server that
 * deploys.
 */
public class CommandsTest {
  static final File DIR = new File("target/commands").getAbsoluteFile();
  static TestCenter center;
  static AgentRemoteSession session;
  static File deployed = new File(DIR, "apps/hello");

  @BeforeClass
  public static void startSession() throws Exception {
    System.setProperty("rebel.jvm_id", "test");
    FileUtils.deleteQuietly(DIR);
    FileUtils.deleteQuietly(new File(AgentFileUtil.getDataDir(), "apps"));
    File keyStore = new File(DIR, "center.p12");
    center = AgentIT.startCenter(keyStore);
    System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", TestCenter.PASSWORD);
    System.setProperty("liverebel.host", "127.0.0.1");
    System.setProperty("liverebel.port", "" + center.getPort());
    LoggingConfig.init();
    TinyServer server = new TinyServer(new File(DIR, "apps"));
    HostIntegrationFactory.getInstance().registerHost(server, server);
    session = new AgentRemoteSession();
    session.start();
    for (int i = 0; i < 300 && !center.inits.containsKey("test"); i++) {
      Thread.sleep(100);
    }
    assertTrue(center.inits.get("test").contains("\"deploySupported\":true"));
    assertEquals(200, call("upload", AgentIT.war(DIR, "1"), "added", 1L).code);
    assertTrue(call("deploy", null, "appId", "hello", "verId", "1").body.contains("\"activeVersion\":\"1\""));
  }

  static TestCenter.Result call(String command, File file, Object... params) throws Exception {
    return AgentIT.call(center, "test", command, file, params);
  }

  @Test
  public void agentCommands() throws Exception {
    assertTrue(call("getSystemEnvironment", null).body.contains("\"PATH\""));
    assertEquals(200, call("setFailoverUrl", null, "url", "https://127.0.0.1:1/").code);
    assertEquals(URI.create("https://127.0.0.1:1/"), session.getFailoverUrl());

    File installer = new File(DIR, "lr-agent-installer.jar");
    try (ZipOutputStream out = new ZipOutputStream(FileUtils.openOutputStream(installer))) {
      out.putNextEntry(new java.util.zip.ZipEntry("lr-agent/lib/lr-agent.jar"));
      out.write("new agent".getBytes("UTF-8"));
    }
    assertEquals(200, call("updateAgent", installer, "version", "2").code);
    assertEquals("new agent", FileUtils.readFileToString(new File(AgentFileUtil.getHomeDir(), "lib/lr-agent.jar"), "UTF-8"));
  }

  @Test
  public void applicationCommands() throws Exception {
    assertTrue(call("getApplications", null).body.contains("\"id\":\"hello\""));
    assertTrue(call("dumpApplication", null, "appId", "hello").body.contains("version 1"));
    assertTrue(call("download", null, "appId", "hello", "verId", "1").body.contains("liverebel.xml"));

    // a diff against the running version makes the whole new version
    File diff = new File(DIR, "hello-1-2.diff");
    ZipDiffUtil.makeDiff(AgentIT.war(DIR, "1"), AgentIT.war(DIR, "2"), new ZipOutputStream(FileUtils.openOutputStream(diff)), DIR);
    String info = call("upload", diff, "diff", true, "applicationId", "hello", "added", 2L).body;
    assertTrue(info, info.contains("\"id\":\"2\""));
    assertTrue(call("download", null, "appId", "hello", "verId", "2", "diffFrom", "1").body.contains(ZipDiffUtil.REMOVED));

    assertEquals(409, call("removeVersion", null, "appId", "hello", "verId", "1").code);
    assertFalse(call("removeVersion", null, "appId", "hello", "verId", "2").body.contains("\"id\":\"2\""));
    assertEquals(409, call("undeploy", null, "appId", "hello").code);
    assertEquals(409, call("removeApplication", null, "appId", "hello").code);
    assertEquals(409, call("deploy", null, "appId", "nope", "verId", "1").code);
  }

  @Test
  public void activationFailsBackAndUndoes() throws Exception {
    byte[] v1 = FileUtils.readFileToByteArray(new File(deployed, "WEB-INF/classes/app/Hello.class"));
    call("upload", AgentIT.war(DIR, "3", "liverebel/update-scripts/before_update/fail.sh", "exit 3\n"), "added", 3L);
    String result = call("prepare", null, "appId", "hello", "verId", "3").body;
    assertTrue(result, result.contains("fail.sh failed"));

    // a failed prepare leaves nothing behind, so the next one runs
    call("upload", AgentIT.war(DIR, "4", "liverebel/update-scripts/before_update/ok.sh", "touch prepared\n"), "added", 4L);
    assertTrue(call("prepare", null, "appId", "hello", "verId", "4").body.contains("\"errors\":[]"));
    assertTrue(new File(deployed, "prepared").exists());
    assertEquals(409, call("finish", null, "appId", "hello").code);
    assertTrue(call("activate", null, "appId", "hello").body.contains("\"errors\":[]"));
    assertTrue(new File(deployed, "liverebel/update-scripts/before_update/ok.sh").exists());
    assertTrue(call("undo", null, "appId", "hello").body.contains("\"activeVersion\":\"1\""));
    assertArrayEquals(v1, FileUtils.readFileToByteArray(new File(deployed, "WEB-INF/classes/app/Hello.class")));
    assertFalse(new File(deployed, "liverebel/update-scripts/before_update/ok.sh").exists());
  }

  @Test
  public void finallyScriptsRunAfterAFailedAfterUpdateScript() throws Exception {
    call("upload", AgentIT.war(DIR, "5", "liverebel/update-scripts/after_update/fail.sh", "exit 3\n",
        "liverebel/update-scripts/finally/done.sh", "touch finished\n"), "added", 5L);
    String result = call("update", null, "appId", "hello", "verId", "5").body;
    boolean finished = new File(deployed, "finished").exists();
    // back to version 1, so that the other tests find it running
    assertTrue(call("update", null, "appId", "hello", "verId", "1").body.contains("\"activeVersion\":\"1\""));
    assertTrue(result, result.contains("fail.sh failed") && finished);
  }

  @Test
  public void editModeKeepsChangedFilesAsNewVersion() throws Exception {
    assertTrue(call("enableEditVersionMode", null, "appId", "hello").body.contains("\"editMode\":true"));
    FileUtils.writeStringToFile(new File(deployed, "WEB-INF/classes/app/Hello.class"), "edited", "UTF-8");
    String info = call("tryCancelEditVersionMode", null, "appId", "hello").body;
    assertTrue(info, info.contains("\"dirty\":true") && info.contains("\"editMode\":true"));
    info = call("finishEditVersionUpdate", null, "appId", "hello", "newVersionId", "1-edited").body;
    assertTrue(info, info.contains("\"activeVersion\":\"1-edited\"") && info.contains("\"serverDeployed\":\"test\"")
        && info.contains("\"editMode\":false"));
    // back to version 1, so that the other tests find it running
    call("upload", AgentIT.war(DIR, "1"), "added", 1L);
    assertTrue(call("update", null, "appId", "hello", "verId", "1").body.contains("\"activeVersion\":\"1\""));
  }

  @Test
  public void logFiles() throws Exception {
    org.slf4j.LoggerFactory.getLogger(getClass()).info("logged");
    assertTrue(center.events.toString().contains("onLogFileStart"));
    String files = call("getLogFiles", null).body;
    String id = files.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
    assertTrue(files, files.contains("\"active\":true") && id.startsWith("test-"));
    assertTrue(call("downloadLogFile", null, "id", id, "offset", 0L).body.contains("logged"));
    assertEquals(409, call("downloadLogFile", null, "id", "test-0", "offset", 0L).code);
    assertEquals(409, call("downloadLogFile", null, "id", id, "offset", -1L).code);
  }
}
