package com.talnolio.liverebel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;

/**
 * Test harness: runs the built launcher jar (target/lr-center.jar) as its users do, in production
 * mode on a free loopback port (Play's https.address), with a fresh LR_HOME (also its working directory) under
 * target/centers/, and talks to it over HTTPS, trusting the certificate that the build made.
 * One browser-like session (cookies kept, redirects not followed) per instance.
 */
public class Center {

  public static final String USERNAME = "admin";
  public static final String PASSWORD = "admin-secret";

  public final File home;
  public final int port;
  private Process process;
  private HttpClient client;

  /** A center that is not started yet; name is the folder of its LR_HOME under target/centers. */
  public Center(String name) throws IOException {
    home = new File("target/centers/" + name).getAbsoluteFile();
    FileUtils.deleteDirectory(home);
    home.mkdirs();
    port = freePort();
  }

  /**
   * Starts a center (first user USERNAME/PASSWORD through -Dnosetup, then the given JVM options)
   * and waits until it answers.
   */
  public static Center start(String name, String... options) throws Exception {
    Center center = new Center(name);
    List<String> args = new ArrayList<>(Arrays.asList("-Dnosetup", "-Dusername=" + USERNAME, "-Dpassword=" + PASSWORD));
    args.addAll(Arrays.asList(options));
    center.process = center.launch(args.toArray(new String[0]));
    center.awaitHttps(180);
    return center;
  }

  public static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  /** Runs the launcher jar in this center's home: java [options] -jar lr-center.jar [args]. */
  public Process launch(String... optionsAndArgs) throws IOException {
    List<String> command = new ArrayList<>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-DLR_HOME=" + home, "-Djava.io.tmpdir=" + new File(home, "tmp"), "-Dport=" + port,
        "-Dhttps.address=127.0.0.1"));
    List<String> rest = new ArrayList<>(Arrays.asList(optionsAndArgs));
    while (!rest.isEmpty() && rest.get(0).startsWith("-")) {
      command.add(rest.remove(0));
    }
    command.add("-jar");
    command.add(System.getProperty("center.jar"));
    command.addAll(rest);
    new File(home, "tmp").mkdirs();
    return new ProcessBuilder(command).directory(home).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(home, "console.log"))).start();
  }

  /** What the launched processes printed so far. */
  public String console() throws IOException {
    File file = new File(home, "console.log");
    return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
  }

  public long pid() {
    return process.pid();
  }

  private void awaitHttps(int seconds) throws Exception {
    long end = System.currentTimeMillis() + seconds * 1000L;
    File keystore = certificate();
    while (true) {
      if (!process.isAlive()) {
        throw new IllegalStateException("center exited with " + process.exitValue() + ":\n" + console());
      }
      try {
        if (keystore.isFile()) {
          client = newClient(keystore);
          get("/");
          return;
        }
      } catch (IOException notYet) {
        // not listening yet
      }
      if (System.currentTimeMillis() > end) {
        stop();
        throw new IllegalStateException("center did not answer in " + seconds + "s:\n" + console());
      }
      Thread.sleep(500);
    }
  }

  private static HttpClient newClient(File keystore) throws Exception {
    KeyStore trusted = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(keystore)) {
      trusted.load(in, "secret".toCharArray());
    }
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trusted);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(null, tmf.getTrustManagers(), null);
    return HttpClient.newBuilder().sslContext(ssl).cookieHandler(new CookieManager())
        .followRedirects(HttpClient.Redirect.NEVER).connectTimeout(Duration.ofSeconds(10)).build();
  }

  public String url(String path) {
    return "https://localhost:" + port + path;
  }

  public HttpResponse<String> get(String path) throws IOException, InterruptedException {
    return send(HttpRequest.newBuilder(URI.create(url(path))).GET());
  }

  /** The answer, as JSON, of this session's GET of path. */
  public String getJson(String path) throws IOException, InterruptedException {
    return send(HttpRequest.newBuilder(URI.create(url(path))), "Accept", "application/json").body();
  }

  /** Sends a request of this session whose answer is a download (zip, jar). */
  public HttpResponse<byte[]> download(HttpRequest.Builder request) throws IOException, InterruptedException {
    return client.send(request.timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  /** POSTs the form name1, value1, name2, value2, ... */
  public HttpResponse<String> post(String path, String... form) throws IOException, InterruptedException {
    StringJoiner body = new StringJoiner("&");
    for (int i = 0; i < form.length; i += 2) {
      body.add(URLEncoder.encode(form[i], "UTF-8") + "=" + URLEncoder.encode(form[i + 1], "UTF-8"));
    }
    return send(HttpRequest.newBuilder(URI.create(url(path)))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
  }

  /** Sends a request of this session; headers name1, value1, ... are added. */
  public HttpResponse<String> send(HttpRequest.Builder request, String... headers)
      throws IOException, InterruptedException {
    for (int i = 0; i < headers.length; i += 2) {
      request.header(headers[i], headers[i + 1]);
    }
    return client.send(request.timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofString());
  }

  /** Waits up to the given seconds, polling every 200 ms, for the condition; fails naming what it waited for. */
  public static void await(String what, int seconds, Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < seconds * 5; i++) {
      if (condition.call()) {
        return;
      }
      Thread.sleep(200);
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  /** The page of a resource of a version, once the version's background scan has stored it. */
  public String view(String appId, String verId, String path) throws Exception {
    String url = "/resources/viewByPath?appId=" + appId + "&verId=" + verId + "&path=" + path;
    for (int i = 0; i < 300 && get(url).statusCode() == 404; i++) {
      Thread.sleep(100);
    }
    HttpResponse<String> redirect = get(url);
    assertEquals(redirect.body(), 302, redirect.statusCode());
    return send(HttpRequest.newBuilder(URI.create(Archives.location(redirect)))).body();
  }

  /** The center's certificate (made at its first start), which its clients and servers trust. */
  public File certificate() {
    return new File(home, "tmp/lr-center-" + port + "/conf/certificate.jks");
  }

  /**
   * Copies the test Tomcat into dir with its HTTP connector on httpPort, installs the agent there
   * with the installer (run with installerOptions), appends agentProperties to the agent's
   * settings, trusts this center's certificate and starts the Tomcat as the installer says:
   * lr-agent/bin/run.sh bin/catalina.sh run. The process is the daemon's.
   */
  public Process installAndRunTomcat(File dir, int httpPort, File installer, String agentProperties, String... installerOptions)
      throws Exception {
    FileUtils.copyDirectory(new File(System.getProperty("tomcat.home")), dir);
    for (String app : new String[] {"docs", "examples", "manager", "host-manager"}) {
      FileUtils.deleteDirectory(new File(dir, "webapps/" + app));
    }
    File serverXml = new File(dir, "conf/server.xml");
    FileUtils.writeStringToFile(serverXml, FileUtils.readFileToString(serverXml, "UTF-8").replace("port=\"8005\"", "port=\"-1\"")
        .replace("port=\"8080\"", "port=\"" + httpPort + "\""), "UTF-8");
    List<String> install = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath()));
    install.addAll(Arrays.asList(installerOptions));
    install.addAll(Arrays.asList("-jar", installer.getPath()));
    Process installing = new ProcessBuilder(install).directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir, "install.out")).start();
    if (installing.waitFor() != 0) {
      throw new IllegalStateException("the installer failed:\n" + FileUtils.readFileToString(new File(dir, "install.out"), "UTF-8"));
    }
    FileUtils.writeStringToFile(new File(dir, "lr-agent/conf/lr-agent.properties"), "\n" + agentProperties, "UTF-8", true);
    String trust = "-Djavax.net.ssl.trustStore=" + certificate() + " -Djavax.net.ssl.trustStorePassword=secret";
    FileUtils.writeStringToFile(new File(dir, "lr-agent/conf/lr-daemon.options"), trust.replace(" ", "\n") + "\n", "UTF-8", true);
    ProcessBuilder run = new ProcessBuilder("lr-agent/bin/run.sh", dir + "/bin/catalina.sh", "run").directory(dir)
        .redirectErrorStream(true).redirectOutput(new File(dir, "run.out"));
    run.environment().put("CATALINA_OPTS", trust);
    return run.start();
  }

  /** A second browser session on the same center (no cookies yet). */
  public Center newSession() throws Exception {
    Center session = new Center(this);
    session.client = newClient(certificate());
    return session;
  }

  private Center(Center running) {
    home = running.home;
    port = running.port;
    process = running.process;
  }

  /** Stops the center by its PID (SIGTERM, as a user would) and waits for its shutdown hooks. */
  public void stop() throws Exception {
    if (process != null && process.isAlive()) {
      process.destroy();
      if (!process.waitFor(60, TimeUnit.SECONDS)) {
        process.destroyForcibly().waitFor();
      }
    }
  }
}
