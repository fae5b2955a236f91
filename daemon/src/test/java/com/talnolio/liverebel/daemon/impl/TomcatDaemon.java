package com.talnolio.liverebel.daemon.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;

/**
 * One daemon run as a user runs it, `java -jar lr-daemon.jar <Tomcat's JVM args>`, with its own
 * agent home (whose lib/lr-agent.jar holds TestAgent) and its own Tomcat base, talking to a
 * TestCenter. The Tomcat comes from Maven Central, unpacked into target/ by the build.
 */
class TomcatDaemon {
  static final File TARGET = new File("target").getAbsoluteFile();
  static final File TOMCAT = new File(TARGET, "apache-tomcat-" + System.getProperty("tomcat.version", "9.0.98"));
  static final File DAEMON_JAR = new File(TARGET, "lr-daemon.jar");

  final String name;
  final File dir;
  final File home;
  final File base;
  final int publicPort = freePort();
  final int serverPort = freePort();
  Process process;

  TomcatDaemon(String name) throws Exception {
    this.name = name;
    dir = new File(TARGET, "it/" + name);
    FileUtils.deleteQuietly(dir);
    home = new File(dir, "home");
    base = new File(dir, "base");
    new File(home, "conf").mkdirs();
    makeAgentJar(new File(home, "lib/lr-agent.jar"));
    FileUtils.copyDirectory(new File(TOMCAT, "conf"), new File(base, "conf"));
    File serverXml = new File(base, "conf/server.xml");
    String xml = FileUtils.readFileToString(serverXml, "UTF-8");
    xml = xml.replace("port=\"8005\"", "port=\"" + freePort() + "\"").replace("port=\"8080\"", "port=\"" + serverPort + "\"");
    FileUtils.writeStringToFile(serverXml, xml, "UTF-8");
    // Prints which server answered and the session, which the page creates.
    FileUtils.writeStringToFile(new File(base, "webapps/ROOT/index.jsp"), name + " <%= session.getId() %>", "UTF-8");
    for (String sub : new String[] {"logs", "temp", "work"}) {
      new File(base, sub).mkdirs();
    }
  }

  private static void makeAgentJar(File jar) throws Exception {
    jar.getParentFile().mkdirs();
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("Premain-Class", TestAgent.class.getName());
    String path = TestAgent.class.getName().replace('.', '/');
    File classes = new File(TestAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
      for (File file : new File(classes, path).getParentFile().listFiles()) {
        if (file.getName().startsWith("TestAgent")) {
          out.putNextEntry(new JarEntry(path.substring(0, path.lastIndexOf('/') + 1) + file.getName()));
          out.write(Files.readAllBytes(file.toPath()));
        }
      }
    }
  }

  static int freePort() {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Tomcat's JVM arguments, as its start script passes them, ending in the given command. */
  List<String> tomcatArgs(String... command) {
    List<String> args = new ArrayList<>(Arrays.asList("-Dcatalina.home=" + TOMCAT, "-Dcatalina.base=" + base,
        "-Djava.io.tmpdir=" + new File(base, "temp"), "-Dtest.server.port=" + serverPort, "-Dtest.public.port=" + publicPort,
        "-XX:-CreateCoredumpOnCrash", "-XX:ErrorFile=" + new File(base, "logs/hs_err_%p.log"),
        "-cp", TOMCAT + "/bin/bootstrap.jar" + File.pathSeparator + TOMCAT + "/bin/tomcat-juli.jar",
        "org.apache.catalina.startup.Bootstrap"));
    args.addAll(Arrays.asList(command));
    return args;
  }

  /** Runs `java <daemonOptions> -jar lr-daemon.jar <args>` in the agent home's environment. */
  Process daemon(List<String> daemonOptions, List<String> args) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList("java", "-Drebel.jvm_id=" + name, "-Dliverebel.session.check.interval=500",
        "-Djavax.net.ssl.trustStore=" + new File(TARGET, "it/center.p12"), "-Djavax.net.ssl.trustStorePassword=" + TestCenter.PASSWORD));
    cmd.addAll(daemonOptions);
    cmd.add("-jar");
    cmd.add(DAEMON_JAR.getPath());
    cmd.addAll(args);
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
    pb.environment().put("LR_AGENT_HOME", home.getPath());
    return pb.redirectOutput(new File(dir, "daemon-" + System.nanoTime() + ".out")).start();
  }

  void start(TestCenter center) throws Exception {
    process = daemon(Arrays.asList("-Dliverebel.host=127.0.0.1", "-Dliverebel.port=" + center.getPort()),
        tomcatArgs("-config", new File(base, "conf/server.xml").getPath(), "start"));
    waitForAgent(null);
  }

  String daemonId() {
    return name + "_daemon";
  }

  /** What the agent of the running server wrote: its pid and the daemon's API URL. */
  Properties agent() throws Exception {
    Properties props = new Properties();
    File file = new File(base, "agent.properties");
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        props.load(in);
      }
    }
    return props;
  }

  /** Waits until a server other than the one with oldPid runs with its agent, and returns its pid. */
  String waitForAgent(String oldPid) throws Exception {
    for (int i = 0; i < 600; i++) {
      String pid = agent().getProperty("pid");
      if (pid != null && !pid.equals(oldPid)) {
        return pid;
      }
      Thread.sleep(100);
    }
    throw new AssertionError(name + ": no server with its agent started");
  }

  /** POSTs to the daemon's API as the agent does; returns "status body". */
  String api(String path, String body) throws Exception {
    return request(agent().getProperty("daemonUrl") + path, "POST", body, null);
  }

  /** GETs a page through the port the daemon holds; returns "status body". */
  String get(String cookie) throws Exception {
    return request("http://127.0.0.1:" + publicPort + "/", "GET", null, cookie);
  }

  static String request(String url, String method, String body, String cookie) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setRequestMethod(method);
    conn.setReadTimeout(60000);
    if (cookie != null) {
      conn.setRequestProperty("Cookie", "JSESSIONID=" + cookie);
    }
    if (body != null) {
      conn.setDoOutput(true);
      conn.getOutputStream().write(body.getBytes("UTF-8"));
    }
    int code = conn.getResponseCode();
    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
    return code + " " + (in == null ? "" : TestCenter.read(in).trim());
  }

  static boolean isListening(int port) {
    return TestAgent.isListening(port);
  }

  static boolean isAlive(String pid) throws Exception {
    return new ProcessBuilder("kill", "-0", pid).start().waitFor() == 0;
  }

  static void signal(String signal, String pid) throws Exception {
    new ProcessBuilder("kill", "-" + signal, pid).start().waitFor();
  }

  /** Ends the daemon as a service manager does (TERM), and its server with it. */
  void stop() throws Exception {
    String pid = agent().getProperty("pid");
    if (process != null) {
      process.destroy();
      process.waitFor();
    }
    if (pid != null && isAlive(pid)) {
      signal("KILL", pid);
    }
  }
}
