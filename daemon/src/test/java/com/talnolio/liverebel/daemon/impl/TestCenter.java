package com.talnolio.liverebel.daemon.impl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONObject;

/**
 * A small command center for the tests, on HTTPS with the given key store: it answers the daemon's
 * and agent's init, hands out queued tasks (and the file a task fetches) on long polls, and keeps
 * the returns, failures and pushed events. The agent's tests use it too.
 */
public class TestCenter {
  public static final String PASSWORD = "changeit";

  /** A task's outcome: code 200 with the returned body, or the failure code and message. */
  public static class Result {
    public final int code;
    public final String body;

    Result(int code, String body) {
      this.code = code;
      this.body = body;
    }

    public String toString() {
      return code + " " + body;
    }
  }

  final HttpsServer server;
  public final Map<String, String> inits = new ConcurrentHashMap<>();
  public final List<String> events = new CopyOnWriteArrayList<>();
  private final Map<String, File> files = new ConcurrentHashMap<>();
  private final Map<String, BlockingQueue<String>> tasks = new ConcurrentHashMap<>();
  private final Map<String, CompletableFuture<Result>> results = new ConcurrentHashMap<>();
  private final AtomicLong taskIds = new AtomicLong();

  public TestCenter(File keyStore) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStore)) {
      ks.load(in, PASSWORD.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PASSWORD.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  private BlockingQueue<String> queue(String daemonId) {
    return tasks.computeIfAbsent(daemonId, id -> new LinkedBlockingQueue<>());
  }

  /** Queues a command for the daemon and waits for its return or failure. */
  public Result call(String daemonId, String command, Map<String, Object> params, int timeoutSeconds) throws Exception {
    return call(daemonId, command, params, null, timeoutSeconds);
  }

  /** The same, with the file that the command fetches from /commandcenter/get&lt;Command&gt;. */
  @SuppressWarnings("unchecked")
  public Result call(String daemonId, String command, Map<String, Object> params, File file, int timeoutSeconds) throws Exception {
    long id = taskIds.incrementAndGet();
    if (file != null) {
      files.put(Long.toString(id), file);
    }
    JSONObject task = new JSONObject();
    if (params != null) {
      task.putAll(params);
    }
    task.put("taskId", id);
    task.put("command", command);
    CompletableFuture<Result> result = new CompletableFuture<>();
    results.put(Long.toString(id), result);
    queue(daemonId).add(task.toJSONString());
    return result.get(timeoutSeconds, TimeUnit.SECONDS);
  }

  private void handle(HttpExchange ex) {
    try {
      String path = ex.getRequestURI().getPath();
      String query = ex.getRequestURI().getRawQuery();
      String body = read(ex.getRequestBody());
      byte[] bytes = null;
      String reply = "OK";
      if (path.startsWith("/commandcenter/init")) {
        String id = (String) ((JSONObject) org.json.simple.JSONValue.parse(body)).get("id");
        inits.put(id, body);
      } else if (path.equals("/commandcenter/longpoll")) {
        String task = queue(param(query, "id")).poll(1, TimeUnit.SECONDS);
        reply = task != null ? task : "{\"taskId\":0,\"command\":\"nop\"}";
      } else if (path.equals("/commandcenter/fail")) {
        complete(param(query, "taskId"), new Result(Integer.parseInt(param(query, "code")), body));
      } else if (path.startsWith("/commandcenter/return")) {
        String taskId = query != null ? param(query, "taskId") : find(body, "name=\"taskId\"[^\\n]*\\n(?:[^\\n]*\\n)*?\\r?\\n(\\d+)");
        complete(taskId, new Result(200, body));
      } else if (path.startsWith("/commandcenter/get")) {
        bytes = java.nio.file.Files.readAllBytes(files.remove(param(query, "taskId")).toPath());
      } else if (path.startsWith("/comSatStation/")) {
        events.add(path.substring("/comSatStation/".length()) + " " + body);
      }
      if (bytes == null) {
        bytes = reply.getBytes("UTF-8");
      }
      ex.sendResponseHeaders(200, bytes.length);
      ex.getResponseBody().write(bytes);
    } catch (java.io.IOException e) {
      // the daemon went away during a long poll
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      ex.close();
    }
  }

  private void complete(String taskId, Result result) {
    CompletableFuture<Result> future = results.remove(taskId);
    if (future != null) {
      future.complete(result);
    }
  }

  private static String param(String query, String name) {
    return find("&" + query, "&" + name + "=([^&]*)");
  }

  private static String find(String text, String regex) {
    Matcher m = Pattern.compile(regex).matcher(text);
    return m.find() ? m.group(1) : null;
  }

  static String read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0;) {
      out.write(buffer, 0, n);
    }
    return out.toString("UTF-8");
  }

  public void stop() {
    server.stop(0);
  }
}
