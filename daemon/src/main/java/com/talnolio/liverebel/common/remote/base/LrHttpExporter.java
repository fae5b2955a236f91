/*
 * Runs an embedded Jetty HTTP server with one socket connector and a daemon thread pool, and
 * exports the handlers in the given map by request path. Each request is routed by its path info:
 * a matching handler's output is sent with status 200 unless it sets another status, a handler
 * exception becomes a 500 carrying the converted exception, and an unknown path becomes a 404. The
 * local and external URLs use the port the connector reports, so they describe the listener once
 * start has run; close stops the server.
 */
package com.talnolio.liverebel.common.remote.base;

import com.talnolio.liverebel.common.ZtClosable;
import com.talnolio.liverebel.util.net.UriUtil;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.AbstractHandler;
import org.mortbay.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LrHttpExporter implements ZtClosable {
  /**
   * Upper bound on threads in the pool that serves the connector.
   */
  public static final int MAX_THREADS = 10;
  
  private final Logger log = LoggerFactory.getLogger(getClass());
  private final String instanceName;
  private final Server server;
  private final SocketConnector connector;
  private final String externalHost;

  
  /**
   * Keys of handlers are path-info strings such as "/heartbeat", and each value must be an
   * LrHttpRequestHandler or the cast in the dispatcher throws ClassCastException; a null bindHost
   * leaves the connector host unset.
   */
  public LrHttpExporter(String instanceName, String bindHost, String externalHost, final Map handlers) {
    this.instanceName = instanceName;
    this.externalHost = externalHost;
    connector = new SocketConnector();
    if (bindHost != null) {
      connector.setHost(bindHost);
    }
    server = new Server();
    server.setConnectors(new Connector[] { connector });
    server.setThreadPool(makeThreadPool());
    
    server.setHandler(new AbstractHandler() {
      public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException, ServletException {
        String path = request.getPathInfo();
        
        //Don't spit out logs for heartbeat command.
        if (!"/heartbeat".equals(path)) {
          log.trace("{} executing '{}'", instanceName, path);
        }
        // A null path info finds no handler unless the map has a null key, and then falls through
        // to the 404 branch with the message "unrecognized command: null".
        LrHttpRequestHandler h = (LrHttpRequestHandler) handlers.get(path);
        
        if (h != null) {
          try {
            // A normal return is reported as 200 unless the handler set another status; a failure
            // is reported as 500, with the converted exception as the body.
            response.setStatus(200);
            h.handle(request, response);
            // The handler's own content type is kept; text/plain is only a default.
            if (response.getContentType() == null) {
              response.setContentType("text/plain");
            }
          } catch (Exception e) {
            log.trace("{} error while executing {}",  new Object[] { instanceName, path, e });
            response.setContentType("text/plain");
            response.getWriter().write(ExceptionMessageConverter.makeResponse(e));
            response.setStatus(500);
          }
        } else {
          // Unknown paths get a 404 whose body is built by the same converter as failures.
          response.setContentType("text/plain");
          response.getWriter().write(ExceptionMessageConverter.makeResponse("unrecognized command: " + path));
          response.setStatus(404);
        }
        ((Request) request).setHandled(true);
      }
    });
  }

  private QueuedThreadPool makeThreadPool() {
    QueuedThreadPool threadPool = new QueuedThreadPool();
    threadPool.setName("lr-private-agent");
    // Daemon threads keep the pool from holding the JVM open after everything else exits; one
    // thread stays alive when idle.
    threadPool.setMinThreads(1);
    threadPool.setMaxThreads(MAX_THREADS);
    threadPool.setDaemon(true);
    return threadPool;
  }
  
  private int getPort() {
    return connector.getLocalPort();
  }
  
  public URI getLocalURL() {
    String host = "localhost";
    // With no bind host, localhost is used as the host part of the local URL.
    if (connector.getHost() != null) {
      host = connector.getHost();
    }
    return UriUtil.newURI("http", host, getPort());
  }
  
  public URI getExternalURL() {
    String host = "localhost";
    // The external host only changes the host part; the port is the locally bound one.
    if (externalHost != null) {
      host = externalHost;
    }
    return UriUtil.newURI("http", host, getPort());
  }

  public void start() throws Exception {
    server.start();
    // Logged right after server.start() returns, so the connector state shown is the one reached
    // by then.
    logStatus();
    if (connector.getHost() == null) {
      log.debug("{} started HTTP listener on port {}", instanceName, new Integer(getPort()));
    } else {
      log.debug("{} started HTTP listener on {}:{}", new Object[] {
          instanceName, connector.getHost(), new Integer(getPort()) });
    }
  }

  private void logStatus() {
    String msg = null;
    // Each later check overwrites msg, so the last true state wins: a started connector also
    // reports isRunning, so it logs "is running".
    if (connector.isStarting()) {
      msg = "{} is starting";
    }
    if (connector.isStarted()) {
      msg = "{} is started";
    }
    if (connector.isFailed()) {
      msg = "{} is failed";
    }
    if (connector.isRunning()) {
      msg = "{} is running";
    }
    if (connector.isStopping()) {
      msg = "{} is stopping";
    }
    if (connector.isStopped()) {
      msg = "{} is stopped";
    }
    if (msg != null) {
      log.debug(msg, instanceName);
    }
  }

  /**
   * Stopping the server also stops its connector, so the URLs no longer reach a listener.
   */
  public void close() throws Exception {
    server.stop();
  }
}
