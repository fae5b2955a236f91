package com.talnolio.liverebel.daemon.impl;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;

/**
 * Stands in for lr-agent.jar in the tests until the agent is built: loaded with -javaagent into the
 * server JVM, it does the agent's part of the daemon protocol. Once the server listens on
 * test.server.port it asks the daemon to hold test.public.port for it, reports the server running,
 * beats the heart every second, and writes what the tests need into agent.properties of
 * catalina.base.
 */
public class TestAgent {

  public static void premain(String args) {
    Thread thread = new Thread("test-agent") {
      public void run() {
        try {
          runAgent();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    thread.setDaemon(true);
    thread.start();
  }

  static void runAgent() throws Exception {
    String daemon = System.getProperty("liverebel.daemon.url");
    int serverPort = Integer.getInteger("test.server.port").intValue();
    HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    api.createContext("/acceptedSocket", exchange -> {
      exchange.sendResponseHeaders(200, 2);
      exchange.getResponseBody().write("ok".getBytes());
      exchange.close();
    });
    api.start();
    while (!isListening(serverPort)) {
      Thread.sleep(100);
    }
    post(daemon + "callMeAt", "{\"apiUrl\":\"http://127.0.0.1:" + api.getAddress().getPort() + "/\"}");
    String socketId = post(daemon + "bindServerSocket", "{\"ip\":\"127.0.0.1\",\"port\":" + System.getProperty("test.public.port")
        + ",\"backlog\":50,\"protocol\":\"http\"}");
    post(daemon + "activateServerSocket", "{\"socketId\":\"" + socketId + "\",\"connectionUrl\":\"http://127.0.0.1:" + serverPort + "\"}");
    post(daemon + "serverReady", "{\"name\":\"Apache Tomcat\",\"version\":\"9\"}");
    post(daemon + "setStateRunning", "");

    Properties props = new Properties();
    props.setProperty("pid", ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
    props.setProperty("daemonUrl", daemon);
    File file = new File(System.getProperty("catalina.base"), "agent.properties");
    OutputStream out = new FileOutputStream(file);
    props.store(out, null);
    out.close();
    while (true) {
      Thread.sleep(1000);
      post(daemon + "heartbeat", "");
    }
  }

  static boolean isListening(int port) {
    try {
      new Socket("127.0.0.1", port).close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  static String post(String url, String body) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.getOutputStream().write(body.getBytes("UTF-8"));
    InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
    byte[] bytes = new byte[65536];
    int n = 0;
    for (int r; (r = in.read(bytes, n, bytes.length - n)) > 0;) {
      n += r;
    }
    in.close();
    return new String(bytes, 0, n, "UTF-8");
  }
}
