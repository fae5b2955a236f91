package com.talnolio.liverebel;

import java.io.File;

import play.Play;
import play.server.Server;

/**
 * Starts the precompiled Command Center in Play's own server, the way play.server.Server.main
 * does, but returns once the server listens, so that PlayServer can report the start.
 */
public class HttpServer {

  /**
   * @param args server options, such as "--https.port=9001"
   */
  public static void start(String args) {
    Thread.currentThread().setContextClassLoader(HttpServer.class.getClassLoader());
    Play.usePrecompiled = "true".equals(System.getProperty("precompiled"));
    // in production mode init also starts the application
    Play.init(new File(System.getProperty("application.path")), System.getProperty("play.id", ""));
    if (!Play.started) {
      Play.start();
    }
    new Server(args.split(" "));
  }

  public static void close() {
    Play.stop();
  }
}
