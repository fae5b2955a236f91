package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.zeroturnaround.javarebel.ApplicationIntegrationFactory;
import org.zeroturnaround.javarebel.HostIntegrationFactory;
import org.zeroturnaround.javarebel.ServerDeployer;

/**
 * A tiny application server for the tests, run by the daemon with the agent: it answers HTTP on a
 * ServerSocket (args[0]) and on a ServerSocketChannel (args[1]) with the addresses its socket
 * reports, and deploys applications like a server integration would: unpacked into args[2], with
 * the class app.Hello from WEB-INF/classes answering /app.
 */
public class TinyServer implements ServerDeployer {

  private final File appsDir;
  private volatile ClassLoader app;

  TinyServer(File appsDir) {
    this.appsDir = appsDir;
  }

  public static void main(String[] args) throws Exception {
    final TinyServer server = new TinyServer(new File(args[2]));
    HostIntegrationFactory.getInstance().registerHost(server, server);
    final ServerSocketChannel channel = ServerSocketChannel.open();
    channel.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 50);
    new Thread() {
      public void run() {
        try {
          while (true) {
            server.answer(channel.accept().socket());
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }.start();
    ServerSocket socket = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    while (true) {
      server.answer(socket.accept());
    }
  }

  public boolean isDeploySupported() {
    return true;
  }

  public void deploy(String path, File archive) throws Exception {
    File dir = new File(appsDir, path);
    ZipFile zip = new ZipFile(archive);
    for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
      ZipEntry entry = en.nextElement();
      File file = new File(dir, entry.getName());
      file.getParentFile().mkdirs();
      Files.copy(zip.getInputStream(entry), file.toPath());
    }
    zip.close();
    app = new URLClassLoader(new URL[] {new File(dir, "WEB-INF/classes").toURI().toURL()});
    ApplicationIntegrationFactory.getInstance().registerApplication(dir);
  }

  void answer(Socket s) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
    String request = in.readLine();
    for (String line = request; line != null && line.length() > 0; line = in.readLine()) {
    }
    String body = "local=" + s.getLocalPort() + " remote=" + s.getRemoteSocketAddress() + " pid="
        + ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    if (request.startsWith("GET /app")) {
      try {
        body = (String) app.loadClass("app.Hello").getMethod("hello").invoke(null);
      } catch (Exception e) {
        body = e.toString();
      }
    }
    OutputStream out = s.getOutputStream();
    out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes("UTF-8"));
    s.close();
  }
}
