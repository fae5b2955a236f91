package com.talnolio.liverebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewMethod;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Runs the packaged lr-agent-installer.jar as a user would, in the folder of the server it installs
 * into.
 */
public class AgentInstallerTest {

  private static final File TARGET = new File("target").getAbsoluteFile();
  private static final File JAR = new File(TARGET, "lr-agent-installer.jar");
  private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

  @Test
  public void installsIntoTomcatAndKeepsItsConfOnReinstall() throws Exception {
    File tomcat = dir("tomcat");
    FileUtils.copyDirectory(new File(System.getProperty("tomcat.home")), tomcat);
    write(tomcat, "bin/setenv.sh", "CATALINA_OPTS=-Dmine=1\n");
    String init = new File(tomcat, "lr-agent/bin/init.sh").getPath();

    String out = install(tomcat, "-DserverHome=" + tomcat, "-Dliverebel.host=127.0.0.1",
        "-Dliverebel.port=9001", "-Dliverebel.path=/lr");
    assertTrue(out, out.contains("Tomcat detected."));
    assertTrue(out, out.contains("lr-agent/bin/run.sh " + tomcat + "/bin/catalina.sh run"));
    assertTrue(read(tomcat, "lr-agent/bin/init.sh").contains("LR_AGENT_HOME=\"" + new File(tomcat, "lr-agent") + "\"\n"));
    assertTrue(new File(init).canExecute());
    assertTrue(new File(tomcat, "lr-agent/java/bin/java").canExecute());
    Properties props = props(tomcat);
    String id = props.getProperty("rebel.jvm_id");
    assertTrue(id, id.matches("[0-9a-f]{32}"));
    assertEquals("127.0.0.1", props.getProperty("liverebel.host"));
    assertEquals("9001", props.getProperty("liverebel.port"));
    assertEquals("/lr", props.getProperty("liverebel.path"));
    assertTrue(read(tomcat, "bin/setenv.sh").endsWith("###### LIVEREBEL AGENT START ######\n. \"" + init
        + "\"\n###### LIVEREBEL AGENT END ######\n"));

    // A second install, from a jar whose conf names another center as a served one does, keeps the
    // conf (merging the jar's copy, left as .new) and the one patch.
    write(tomcat, "lr-agent/conf/lr-agent.properties", read(tomcat, "lr-agent/conf/lr-agent.properties") + "mine=kept\n");
    File served = new File(TARGET, "it/served/lr-agent-installer.jar");
    served.getParentFile().mkdirs();
    ZipUtil.addEntry(JAR, "lr-agent/conf/lr-agent.properties", "liverebel.host=elsewhere\n".getBytes(StandardCharsets.UTF_8), served);
    out = run(tomcat, JAVA, "-DserverHome=" + tomcat, "-jar", served.getPath());
    props = props(tomcat);
    assertEquals(id, props.getProperty("rebel.jvm_id"));
    assertEquals("kept", props.getProperty("mine"));
    assertEquals("127.0.0.1", props.getProperty("liverebel.host"));
    assertFalse(new File(tomcat, "lr-agent/conf/lr-agent.properties.new").exists());
    String setenv = read(tomcat, "bin/setenv.sh");
    assertEquals(setenv.indexOf(init), setenv.lastIndexOf(init));
    assertTrue(setenv.startsWith("CATALINA_OPTS=-Dmine=1\n"));
  }

  @Test
  public void startsTomcatThroughTheDaemonWithTheAgent() throws Exception {
    assertTrue(ZipUtil.containsEntry(JAR, "lr-agent/lib/lr-agent.jar"));
    File tomcat = dir("tomcat-run");
    FileUtils.copyDirectory(new File(System.getProperty("tomcat.home")), tomcat);
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    write(tomcat, "conf/server.xml", read(tomcat, "conf/server.xml").replace("port=\"8005\"", "port=\"-1\"")
        .replace("port=\"8080\"", "port=\"" + port + "\""));
    install(tomcat, "-DserverHome=" + tomcat);

    // Started as the installer says, Tomcat runs in a JVM that the daemon starts with the agent.
    Process run = new ProcessBuilder("lr-agent/bin/run.sh", tomcat + "/bin/catalina.sh", "run").directory(tomcat)
        .redirectErrorStream(true).redirectOutput(new File(tomcat, "run.out")).start();
    List<ProcessHandle> server = new ArrayList<>();
    try {
      for (int i = 0; i < 600 && !answers(port); i++) {
        Thread.sleep(200);
      }
      assertTrue(answers(port));
      String daemon = run.info().commandLine().orElse("");
      assertTrue(daemon, daemon.contains("-Xmx64m -jar " + tomcat + "/lr-agent/lib/lr-daemon.jar -D"));
      run.descendants().forEach(server::add);
      assertTrue(server.stream().anyMatch(p -> p.info().commandLine().orElse("")
          .matches(".* -javaagent:" + tomcat + "/lr-agent/lib/lr-agent.jar .* org.apache.catalina.startup.Bootstrap start")));
    } finally {
      run.destroy();
      run.waitFor(30, TimeUnit.SECONDS);
      server.forEach(ProcessHandle::destroyForcibly);
    }
  }

  private static boolean answers(int port) {
    try {
      return ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection()).getResponseCode() == 200;
    } catch (IOException e) {
      return false;
    }
  }

  @Test
  public void migratesAnOldLayoutHome() throws Exception {
    File app = dir("migrate");
    write(app, "lr-agent/lr-agent.jar", "old");
    write(app, "lr-agent/lr-agent-temp/0ld1d/apps/shop/versions/1.0.info", "checksum=abc\nname=shop\n");
    write(app, "lr-agent/lr-agent-3.log", "log");

    String out = install(app);
    assertTrue(out, out.contains("JVM ID found: 0ld1d"));
    assertEquals("0ld1d", props(app).getProperty("rebel.jvm_id"));
    Properties info = new Properties();
    PropertiesUtil.load(info, new File(app, "lr-agent/data/apps/shop/versions/1.0.info"));
    assertEquals("{name=shop}", info.toString());
    assertTrue(new File(app, "lr-agent/logs/lr-agent-3.log").exists());
    assertFalse(new File(app, "lr-agent/lr-agent.jar").exists());
    assertFalse(new File(app, "lr-agent/lr-agent-temp").exists());
  }

  @Test
  public void setsUpEachServerLayout() throws Exception {
    // {layout, files it holds ("=" marks one that the setup patches), what instruct prints}
    String[][] layouts = {
      {"JBoss", "lib/jboss-system.jar", "bin/run.sh", "=bin/run.conf", "run.sh bin/run.sh"},
      {"JBoss 7", "jboss-modules.jar", "bin/standalone.sh", "=bin/standalone.conf", "run.sh bin/standalone.sh"},
      {"Jetty", "bin/jetty.sh", "start.jar", "run.sh bin/jetty.sh run"},
      {"Jetty 5", "lib/org.mortbay.jetty.jar", "start.jar", "run.sh java -jar start.jar"},
      {"OC4J", "j2ee/home/oc4j.jar", "run.sh java -jar j2ee/home/oc4j.jar"},
      {"OC4J 10", "bin/oc4j", "run.sh bin/oc4j -start"},
      {"Virgo Nano Full", "bin/startup.sh", "bin/dmk.sh", "run.sh bin/startup.sh"},
      {"standalone application", "README", "run.sh java -jar exampleApplication.jar"},
    };
    for (String[] layout : layouts) {
      File home = dir(layout[0]);
      for (int i = 1; i < layout.length - 1; i++) {
        write(home, layout[i].replace("=", ""), "echo\n");
      }
      String out = install(home);
      assertTrue(out, out.contains(layout[0].startsWith("standalone") ? "No known servers detected." : layout[0] + " detected."));
      assertTrue(out, out.contains("lr-agent/bin/" + layout[layout.length - 1] + "\n"));
      for (int i = 1; i < layout.length - 1; i++) {
        assertEquals(layout[i], layout[i].startsWith("="),
            read(home, layout[i].replace("=", "")).contains(". \"" + new File(home, "lr-agent/bin/init.sh") + "\""));
      }
    }
  }

  @Test
  public void patchedScriptFindsTheAgentUnderAFolderWithASpace() throws Exception {
    File home = dir("JBoss home");
    for (String file : new String[] {"lib/jboss-system.jar", "bin/run.sh", "bin/run.conf"}) {
      write(home, file, "");
    }
    install(home, "-DagentHome=" + new File(home, "lr-agent"));
    assertTrue(new File(home, "lr-agent/bin/init.sh").canExecute());
    assertEquals(new File(home, "lr-agent").getPath(), run(home, "sh", "-c", ". bin/run.conf && printf %s \"$LR_AGENT_HOME\""));
  }

  @Test
  public void patchesWebSphereLaunchers() throws Exception {
    String launcher = "com.ibm.ws.management.tools.WsServerLauncher";
    String[] params = {"com.ibm.ws.management.launcher.LaunchParams", "public java.util.Vector getCommandLineArguments() { return new java.util.Vector(); }"};
    String launch = "public int launchProcess() { return 0; }";
    String run = "public void runTool() { launchProcess(); }";

    File was6 = dir("WebSphere 6.1");
    write(was6, "bin/setupCmdLine.sh", "WAS_HOME=\"" + was6 + "\"\n");
    write(was6, "bin/startServer.sh", "");
    File runtime = new File(was6, "plugins/com.ibm.ws.runtime_6.1.0.jar");
    jar(new ClassPool(true), runtime, params, new String[] {launcher, "private " + params[0] + " params;", launch, run});
    // A backup left from an earlier install gives way to the jar as it was before this one.
    write(was6, "plugins/com.ibm.ws.runtime_6.1.0.jar.original", "stale");
    String out = install(was6);
    assertTrue(out, out.contains("WebSphere detected.") && out.contains("lr-agent/bin/run.sh bin/startServer.sh\n"));
    assertTrue(read(was6, "lr-agent/bin/init.sh").contains("\nLR_NO_PATH=true\n"));
    assertTrue(classText(runtime, launcher).contains("lr-daemon.jar"));
    assertFalse(classText(new File(runtime + ".original"), launcher).contains("lr-daemon.jar"));

    File was7 = dir("WebSphere 7");
    write(was7, "bin/setupCmdLine.sh", "WAS_HOME=" + was7 + "\n");
    write(was7, "bin/startServer.sh", "");
    ClassPool pool = new ClassPool(true);
    jar(pool, new File(was7, "plugins/com.ibm.ws.runtime.jar"), params);
    File services = new File(was7, "plugins/com.ibm.ws.admin.services.jar");
    jar(pool, services, new String[] {launcher, "public " + params[0] + " getLaunchParams() { return null; }", launch, run});
    out = install(was7);
    assertTrue(out, out.contains("lr-agent/bin/run.sh bin/startServer.sh server1\n"));
    assertTrue(classText(services, launcher).contains("lr-daemon.jar"));
  }

  @Test
  public void patchesWeblogicDomainAndNodeManager() throws Exception {
    File domain = dir("Weblogic");
    File wl = new File(domain, "wlhome");
    write(domain, "bin/setDomainEnv.sh", "WL_HOME=\"" + wl + "\"\n");
    write(domain, "bin/startWebLogic.sh", "");
    write(domain, "config/config.xml", "<domain><name>base</name><server><name>AdminServer</name></server>"
        + "<admin-server-name>AdminServer</admin-server-name></domain>");
    write(wl, "server/bin/startNodeManager.sh", "CLASSPATH=a.jar\nexport CLASSPATH\n");
    jar(new ClassPool(true), new File(wl, "server/lib/weblogic.jar"), new String[] {"weblogic.nodemanager.server.WLSProcessBuilder",
        "public String[] getJavaCommandLine() { java.util.List l = new java.util.ArrayList(); l.add(\"java\"); return (String[]) l.toArray(new String[0]); }"});

    String out = install(domain);
    assertTrue(out, out.contains("Weblogic detected.") && out.contains("Finished successfully."));
    assertTrue(read(domain, "bin/setDomainEnv.sh").contains("  . \"${LR_AGENT_HOME}/bin/init.sh\"\n"));
    File patch = new File(wl, "server/lib/liverebel-patch.jar");
    assertTrue(classText(patch, "weblogic.nodemanager.server.WLSProcessBuilder").contains("lr-daemon.jar"));
    assertTrue(read(wl, "server/bin/startNodeManager.sh").startsWith("CLASSPATH=a.jar\n###### LIVEREBEL AGENT START ######\nCLASSPATH=" + patch + "${CLASSPATHSEP}${CLASSPATH}\n"));
    assertTrue(new File(domain, "lr-agent/conf/enable").exists() && new File(domain, "lr-agent/bin/admin.sh").exists());

    write(domain, "config/config.xml", "<config><name>base</name></config>");
    out = install(domain);
    assertTrue(out, out.contains("ERROR! config.xml root element must be <domain/> not config"));
  }

  @Test
  public void patchesGlassfishLauncherForEachDomainAndInstance() throws Exception {
    File root = dir("Glassfish");
    write(root, "bin/asadmin", "");
    write(root, "glassfish/domains/domain1/config/domain.xml", "<domain>"
        + "<property name=\"administrative.domain.name\" value=\"domain1\"/>"
        + "<servers><server name=\"server\"/><server name=\"inst1\" node-ref=\"n1\"/></servers>"
        + "<nodes><node name=\"n1\" install-dir=\"${com.sun.aas.productRoot}\"/></nodes></domain>");
    String pkg = "com.sun.enterprise.admin.launcher.";
    ClassPool pool = new ClassPool(true);
    jar(pool, new File(root, "glassfish/modules/glassfish-api.jar"), new String[] {pkg + "GFLauncherLogger", "public static void info(String s, Object[] a) {}"});
    File launcher = new File(root, "glassfish/modules/launcher.jar");
    jar(pool, launcher, new String[] {pkg + "GFLauncherInfo", "public java.io.File getInstanceRootDir() { return null; }", "public boolean isDomain() { return true; }"},
        new String[] {pkg + "GFLauncher", "private " + pkg + "GFLauncherInfo info;", "void addIgnoreNull(java.util.List l, String s) { l.add(s); }",
            "void setCommandLine() { addIgnoreNull(new java.util.ArrayList(), \"java\"); }"});

    String out = install(root);
    assertTrue(out, out.contains("Found domain 'domain1' with following servers: [/server, n1/inst1]"));
    assertTrue(out, out.contains("glassfish/../bin/asadmin start-instance server_name"));
    for (String home : new String[] {"glassfish/domains/domain1/lr-agent", "glassfish/nodes/n1/inst1/lr-agent"}) {
      assertTrue(home, new File(root, home + "/conf/enable").exists() && new File(root, home + "/bin/admin.sh").exists());
    }
    assertTrue(classText(launcher, pkg + "GFLauncher").contains("lr-daemon.jar"));
    assertFalse(classText(new File(launcher + ".original"), pkg + "GFLauncher").contains("lr-daemon.jar"));
  }

  @Test
  public void anArgumentPrintsTheUsage() throws Exception {
    File dir = dir("usage");
    String out = run(dir, JAVA, "-jar", JAR.getPath(), "help");
    assertTrue(out, out.contains("Usage:"));
    assertEquals(0, dir.list().length);
  }

  /** Runs the installer jar in dir with these -D properties. */
  private static String install(File dir, String... props) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList(props));
    cmd.addAll(0, Arrays.asList(JAVA));
    cmd.addAll(Arrays.asList("-jar", JAR.getPath()));
    return run(dir, cmd.toArray(new String[0]));
  }

  private static String run(File dir, String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    return out;
  }

  /** A fresh folder under target/it. */
  private static File dir(String name) throws IOException {
    File dir = new File(TARGET, "it/" + name);
    FileUtils.deleteDirectory(dir);
    dir.mkdirs();
    return dir;
  }

  private static void write(File dir, String path, String text) throws IOException {
    FileUtils.writeStringToFile(new File(dir, path), text, StandardCharsets.UTF_8);
  }

  private static String read(File dir, String path) throws IOException {
    return FileUtils.readFileToString(new File(dir, path), StandardCharsets.UTF_8);
  }

  private static Properties props(File dir) {
    Properties props = new Properties();
    PropertiesUtil.load(props, new File(dir, "lr-agent/conf/lr-agent.properties"));
    return props;
  }

  /** The class file's bytes as text, to look for the strings a patch adds. */
  private static String classText(File jar, String className) {
    return new String(ZipUtil.unpackEntry(jar, className.replace('.', '/') + ".class"), StandardCharsets.ISO_8859_1);
  }

  /** Writes a jar of classes compiled from source: each array is a class name and its members. */
  private static void jar(ClassPool pool, File file, String[]... classes) throws Exception {
    file.getParentFile().mkdirs();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
      for (String[] c : classes) {
        CtClass cc = pool.makeClass(c[0]);
        for (int i = 1; i < c.length; i++) {
          if (c[i].contains("(")) {
            cc.addMethod(CtNewMethod.make(c[i], cc));
          } else {
            cc.addField(CtField.make(c[i], cc));
          }
        }
        out.putNextEntry(new ZipEntry(c[0].replace('.', '/') + ".class"));
        out.write(cc.toBytecode());
      }
    }
  }
}
