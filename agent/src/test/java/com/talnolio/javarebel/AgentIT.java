package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnolio.liverebel.daemon.impl.TestCenter;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The agent in a server that the daemon runs: lr-daemon.jar starts TinyServer with lr-agent.jar,
 * and a TestCenter gives the agent its commands.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentIT {
  static final File DIR = new File("target/it").getAbsoluteFile();
  static final int SOCKET_PORT = freePort();
  static final int CHANNEL_PORT = freePort();
  static TestCenter center;
  static Process daemon;

  @BeforeClass
  public static void startDaemon() throws Exception {
    FileUtils.deleteQuietly(DIR);
    File home = new File(DIR, "home");
    FileUtils.copyFile(new File("target/lr-agent.jar"), new File(home, "lib/lr-agent.jar"));
    FileUtils.copyFile(new File(System.getProperty("daemon.jar")), new File(home, "lib/lr-daemon.jar"));
    FileUtils.writeStringToFile(new File(home, "conf/lr-agent.properties"), "rebel.jvm_id=it\n", "UTF-8");
    File keyStore = new File(DIR, "center.p12");
    center = startCenter(keyStore);
    String trust = "-Djavax.net.ssl.trustStore=" + keyStore;
    String password = "-Djavax.net.ssl.trustStorePassword=" + TestCenter.PASSWORD;
    ProcessBuilder pb = new ProcessBuilder("java", trust, password, "-Dliverebel.host=127.0.0.1", "-Dliverebel.port=" + center.getPort(),
        "-jar", new File(home, "lib/lr-daemon.jar").getPath(), trust, password, "-Dliverebel.socket.addresses=" + SOCKET_PORT + "," + CHANNEL_PORT,
        "-cp", new File("target/test-classes").getAbsolutePath(), TinyServer.class.getName(), "" + SOCKET_PORT, "" + CHANNEL_PORT, new File(DIR, "apps").getPath());
    pb.environment().put("LR_AGENT_HOME", home.getPath());
    daemon = pb.directory(DIR).redirectErrorStream(true).redirectOutput(new File(DIR, "daemon.out")).start();
    for (int i = 0; i < 600 && !center.inits.containsKey("it"); i++) {
      Thread.sleep(100);
    }
    assertTrue("the agent connects to the center", center.inits.get("it").contains("\"version\":\"1.0.0-SNAPSHOT\""));
    // the server answers through the port the daemon holds
    for (long end = System.currentTimeMillis() + 120000;;) {
      try {
        get(SOCKET_PORT, "/");
        break;
      } catch (java.io.IOException e) {
        if (System.currentTimeMillis() > end) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  @AfterClass
  public static void stopDaemon() throws Exception {
    if (daemon != null) {
      daemon.destroy();
      daemon.waitFor();
    }
    center.stop();
  }

  @Test
  public void applicationUploadedDeployedAndUpdatedInPlace() throws Exception {
    assertEquals(200, call("upload", war(DIR, "1"), "added", 1L).code);
    assertTrue(call("deploy", null, "appId", "hello", "verId", "1").body.contains("\"running\":true"));
    assertEquals("hello 1", get(SOCKET_PORT, "/app"));
    // the agent pushes the event on its own thread
    for (int i = 0; i < 100 && !center.events.toString().contains("onApplicationStart"); i++) {
      Thread.sleep(100);
    }
    assertTrue(center.events.toString().contains("onApplicationStart"));

    assertEquals(200, call("upload", war(DIR, "2"), "added", 2L).code);
    for (String step : new String[] {"prepare", "activate", "finish"}) {
      String result = call(step, null, "appId", "hello", "verId", "2").body;
      assertTrue(result, result.contains("\"errors\":[]") && result.contains("\"criticalErrors\":[]"));
    }
    // the class the server loaded is the new version's now
    assertEquals("hello 2", get(SOCKET_PORT, "/app"));
  }

  @Test
  public void socketsHandedOverKeepServingAcrossRestart() throws Exception {
    for (int port : new int[] {SOCKET_PORT, CHANNEL_PORT}) {
      try (Socket client = new Socket("127.0.0.1", port)) {
        // the server sees its own port and the client's address, not the daemon's
        String page = request(client, "/");
        assertTrue(page, page.startsWith("local=" + port + " remote=/127.0.0.1:" + client.getLocalPort() + " "));
      }
    }
    String pid = get(SOCKET_PORT, "/").replaceAll(".* pid=", "");
    Thread restart = new Thread() {
      public void run() {
        try {
          center.call("it_daemon", "restart", new HashMap<String, Object>(), 120);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    };
    restart.start();
    // the port takes every connection: the old server answers until the daemon stops it, then the new
    // one; a request the daemon forwarded to the stopping server may get a 503 or be cut off instead
    String page;
    do {
      try (Socket client = new Socket("127.0.0.1", SOCKET_PORT)) {
        client.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes("UTF-8"));
        page = IOUtils.toString(client.getInputStream(), "UTF-8");
      }
      assertTrue(page, page.isEmpty() || page.startsWith("HTTP/1.0 503 ") || page.contains("\r\n\r\nlocal=" + SOCKET_PORT + " "));
    } while (!page.contains(" pid=") || page.endsWith("pid=" + pid));
    restart.join();
  }

  /**
   * A TestCenter on HTTPS with a new key of its own in keyStore, which clients then trust.
   */
  static TestCenter startCenter(File keyStore) throws Exception {
    keyStore.getParentFile().mkdirs();
    assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-alias", "center", "-keyalg", "RSA", "-dname", "CN=localhost",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", TestCenter.PASSWORD).start().waitFor());
    return new TestCenter(keyStore);
  }

  private static TestCenter.Result call(String command, File file, Object... params) throws Exception {
    return call(center, "it", command, file, params);
  }

  /**
   * The agent's answer to the command, which the center gives it with the file and the params
   * (name, value, ...).
   */
  static TestCenter.Result call(TestCenter center, String agentId, String command, File file, Object... params) throws Exception {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < params.length; i += 2) {
      map.put((String) params[i], params[i + 1]);
    }
    return center.call(agentId, command, map, file, 60);
  }

  static String get(int port, String path) throws Exception {
    try (Socket client = new Socket("127.0.0.1", port)) {
      return request(client, path);
    }
  }

  static String request(Socket client, String path) throws Exception {
    client.setSoTimeout(120000);
    client.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes("UTF-8"));
    InputStream in = client.getInputStream();
    String response = IOUtils.toString(in, "UTF-8");
    assertTrue(response, response.startsWith("HTTP/1.0 200 OK"));
    return response.substring(response.indexOf("\r\n\r\n") + 4);
  }

  /**
   * An application archive of version v whose app.Hello.hello() says "hello v", with the given
   * more entries (name, text).
   */
  static File war(File dir, String v, String... entries) throws Exception {
    File src = new File(dir, "src" + v + "/app/Hello.java");
    FileUtils.writeStringToFile(src, "package app; public class Hello { public static String hello() { return \"hello " + v + "\"; } }", "UTF-8");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", src.getPath()));
    File war = new File(dir, "hello-" + v + ".war");
    try (ZipOutputStream out = new ZipOutputStream(FileUtils.openOutputStream(war))) {
      out.putNextEntry(new ZipEntry("liverebel.xml"));
      out.write(("<application><name>hello</name><version>" + v + "</version></application>").getBytes("UTF-8"));
      out.putNextEntry(new ZipEntry("WEB-INF/classes/app/Hello.class"));
      out.write(FileUtils.readFileToByteArray(new File(src.getParentFile(), "Hello.class")));
      for (int i = 0; i < entries.length; i += 2) {
        out.putNextEntry(new ZipEntry(entries[i]));
        out.write(entries[i + 1].getBytes("UTF-8"));
      }
    }
    return war;
  }

  static int freePort() {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
