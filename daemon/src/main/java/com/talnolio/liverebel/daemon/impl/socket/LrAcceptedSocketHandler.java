/*
 * Runs one daemon thread per accepted client socket that reads a request, routes it over a server
 * connection cached per connection URI, copies the response back and repeats while keep-alive
 * holds. Each request is registered in the session store, with or without a session, and
 * deregistered in a finally block. A request carrying a wl_request_type header switches to
 * passthrough, where raw bytes are copied to the original connection in both directions. Closing
 * goes through the parent LrAcceptedSocket, which calls close here to drop server connections,
 * interrupt the thread and close the socket.
 */
package com.talnolio.liverebel.daemon.impl.socket;

import com.talnolio.liverebel.common.socket.AcceptedSocketInfo;
import com.talnolio.liverebel.common.util.PropertyManager;
import com.talnolio.liverebel.daemon.impl.connection.LrCombinedConnection;
import com.talnolio.liverebel.daemon.impl.connection.LrServerConnection;
import com.talnolio.liverebel.daemon.impl.protocol.LrProtocol;
import com.talnolio.liverebel.daemon.impl.protocol.LrProtocolRequest;
import com.talnolio.liverebel.daemon.impl.protocol.LrProtocolResponse;
import com.talnolio.liverebel.daemon.impl.session.LrSessionStore;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.ProtocolException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads requests from an accepted client socket on its own daemon thread, forwards them to the server and writes the
 * responses back until the socket is closed or an error occurs. Requests of an unknown protocol are passed through
 * unchanged.
 */
public class LrAcceptedSocketHandler implements Runnable {

  final Logger log;

  private final LrAcceptedSocket parent;
  private final Socket socket;

  private Thread readerThread;

  private final LrProtocol protocol;
  private final AcceptedSocketInfo socketInfo;
  private final LrSessionStore sessionStore;
  /**
   * Maps a connection URI to its open LrServerConnection, so each target gets at most one socket
   * per client socket; it is synchronized because closeAllServerConnections can run on another
   * thread.
   */
  private final Map serverConnections = Collections.synchronizedMap(new HashMap(10));

  private volatile boolean isStarted = false;
  private volatile boolean isClosed = false;
  private volatile PipedOutputStream responseOs;

  private static final String PROPERTY_KEEPALIVE_TIMEOUT_IN_MS = "liverebel.keepalive.timeout";

  /**
   * Read timeout while waiting for the next client request, taken from
   * liverebel.keepalive.timeout; with the default of 5000, a client that stays idle for 5 s makes
   * parseRequest time out, and run then closes the socket.
   */
  private int keepAliveTimeoutInMillis;
  private final String nameSuffix;

  public LrAcceptedSocketHandler(LrAcceptedSocket parent, Socket socket, LrProtocol protocol, AcceptedSocketInfo socketInfo, LrSessionStore sessionStore) throws IOException {
    this.parent = parent;
    this.socket = socket;
    this.protocol = protocol;
    this.socketInfo = socketInfo;
    this.sessionStore = sessionStore;

    keepAliveTimeoutInMillis = PropertyManager.getInteger(PROPERTY_KEEPALIVE_TIMEOUT_IN_MS, 5000);

    nameSuffix = ":" + socket.getPort();
    log = LoggerFactory.getLogger(getClass()
      .getName() + nameSuffix);


    readerThread = new Thread(this, "" + "SocketHandler" + nameSuffix);
    readerThread.setDaemon(true);
  }

  /**
   * Starts the reader
   */
  public void start() {
    readerThread.start();

    isStarted = true;
    log.trace("SocketHandler started.");
  }

  private void notifyAgentAboutSocketMetadata(LrCombinedConnection connection, LrServerConnection serverConnection) throws Exception {
    // Without socketInfo, the agent is given the TCP socket's own remote address; otherwise the
    // remote address recorded in socketInfo is reported instead.
    if (socketInfo == null) {
      // no socket info, use the socket's own remote address
      connection.getAgent()
      .acceptedSocket(serverConnection.getLocalSocketAddress(), (InetSocketAddress) socket.getLocalSocketAddress(), (InetSocketAddress) socket.getRemoteSocketAddress());
    } else {
      connection.getAgent()
        .acceptedSocket(serverConnection.getLocalSocketAddress(), (InetSocketAddress) socket.getLocalSocketAddress(), socketInfo.getRemoteAddr());
    }
  }

  private void handleRequest(LrProtocolRequest request) throws Exception {
    // Remembers which registry received the request, so that the finally block removes it from the
    // same one.
    boolean noSession = false;

    try {
      try {
        request.initSession(sessionStore);
        LrCombinedConnection connection = getConnectionForRequest(request);
        log.trace("Connection: {}", connection);
        LrServerConnection serverConnection = getServerConnection(connection);
        request.serverConnection = serverConnection;
        request.connection = connection;

        if (request.session == null) {
          noSession = true;
          sessionStore.addRequestWithoutSession(request);
        } else {
          request.session.addActiveRequest(request);
        }

        if (parent.isBlocked) { // already in blocked mode, so the client connection is closed after this response
          request.isKeepAlive = false;
          request.getHttpMessage().addHeader("Connection", "close");
        }

        // A cached server connection may fail on send; it is then dropped and a fresh one is
        // opened, which notifies the agent again. A second failure propagates to the outer catch.
        try {
          protocol.sendRequest(request, serverConnection.getSocket());
        } catch (IOException e) {
          if (request.expired) {
            // do not send an expired request a second time
            throw e;
          }

          // retry once with a fresh server connection
          closeServerConnection(serverConnection);
          serverConnection = getServerConnection(connection);
          protocol.sendRequest(request, serverConnection.getSocket());
        }
        log.trace("Request successfully sent.");

        // The response is read from whichever server socket the request was finally sent on, which
        // is the new one after a retry.
        LrProtocolResponse response = protocol.parseResponse(request, serverConnection.getSocket());
        log.trace("Response: {}", response);
        response.initSession(sessionStore);

        protocol.sendResponse(response, socket);
        if (log.isTraceEnabled()) {
          log.trace("Response successfully sent, total time " + request.getProcessingDurationinMillis(System.currentTimeMillis()) + "ms");
        }

        // Closing the parent closes this handler too, so run ends after this response.
        if (!response.isKeepAlive) {
          parent.close();
        }
      }
      catch (IOException e) {
        // Server-side I/O failures turn into a 503 for the client; handleRequest then returns
        // normally, so run goes on to check the request's keep-alive flag.
        protocol.sendErrorResponse(request, socket, 503);
        log.trace("Server communication failed: {}", e.getMessage());
      }
    }
    finally {
      if (noSession) {
        sessionStore.removeRequestWithoutSession(request);
      } else if (request.session != null) {
        request.session.removeActiveRequest(request);
      }
    }
  }

  /**
   * Only marks the request; a send already in progress continues, but if it fails it is not
   * retried.
   */
  public void interruptRequest(LrProtocolRequest request) {
    request.expired = true;
  }

  public void run() {
    ByteArrayOutputStream os = null;

    try {
      LrProtocolRequest request = null;
      while (!isClosed) {
        // The request stays non-null while the socket is blocked, so after unblocking the same
        // parsed request is handled without reading it again.
        if (request == null) { // complete http message not yet read
          os = new ByteArrayOutputStream();
          socket.setSoTimeout(keepAliveTimeoutInMillis);
          request = protocol.parseRequest(socket, os);
          // The keep-alive timeout applies only while reading a request; resetting it to 0 keeps
          // it from cutting off request handling.
          socket.setSoTimeout(0);
          request.handler = this;
          log.trace("Request: {}", request);
        }

        // Throwing here jumps to the ProtocolException handler, which hands the buffer passed to
        // parseRequest over to passthrough.
        if (request.getHttpMessage().getHeaders("wl_request_type").length != 0) {
          // requests carrying wl_request_type are passed through unchanged
          throw new ProtocolException(request.getHttpMessage().toString());
        } else if (parent.isBlocked) {
          // wait here until the blocked state is released
          synchronized (this) {
            // Woken by unblock or after 1 s, then loops to check isClosed and isBlocked again.
            wait(1000);
          }
        } else {
          handleRequest(request);
          if (!request.isKeepAlive) {
            break;
          } else {
            request = null;
          }
        }
      }
      // Reached when close set isClosed or when a request was not keep-alive.
      parent.close();
      log.trace("Socket closed gracefully.");
    } catch (ProtocolException e) {
      log.trace("Protocol unknown: {} (going into passthrough mode)", e.getMessage());
      passthrough(os);
    } catch (IOException e) {
      log.trace("Client communication failed: {}", e);
      parent.close();
    } catch (Throwable t) {
      log.trace("Problem occured: {}", t.getMessage());
      parent.close();
    }
  }

  public void errorWhileReading(Throwable t) {
    log.trace("error while reading from target server, closing socket", t);
    parent.close();
  }

  public void errorWhileReadingFromClient(Throwable t) {
    log.trace("error while reading from client and writing to target server, closing socket", t);
    parent.close();
  }

  public void connectionClosed() {
    try {
      if (responseOs != null) {
        responseOs.close();
      }
    } catch (IOException e) {
      log.error("should never happen", e);
    }
    parent.connectionClosed();
  }

  /**
   * Server connections are closed only on the first call, while the interrupt and the socket close
   * run on every call; the interrupt wakes a thread waiting in wait(1000).
   */
  public void close(boolean closeConnection, boolean removeFromSession) {
    if (!isClosed) {
      closeAllServerConnections();
      isClosed = true;
    }
    if (readerThread.isAlive()) {
      readerThread.interrupt();
    }

    try {
      socket.close();
    } catch (IOException e) {
      log.trace("error while closing socket", e);
    }
  }

  public boolean isStarted() {
    return isStarted;
  }

  public String toString() {
    return getClass().getName() + "#from" + socket.getPort();
  }

  public LrCombinedConnection getConnection() {
    return null;
  }

  private LrCombinedConnection getConnectionForRequest(LrProtocolRequest request) {
    if (request.session != null) {
      return request.session.getConnection();
    }
    else {
      return sessionStore.getConnection();
    }
  }

  /**
   * Returns the known server connection for the connection's uri if there is one, otherwise opens a new one and
   * notifies the agent about the socket.
   *
   * @param connection the connection to be used to open a new connection (if needed)
   * @return a server connection for the given uri
   * @throws IOException         if the connection could not have been opened
   * @throws java.lang.Exception if notifying the agent failed
   */
  private LrServerConnection getServerConnection(LrCombinedConnection connection) throws IOException, Exception {

    // Reusing a cached connection means the agent is notified only when a new connection is
    // opened.
    if (serverConnections.containsKey(connection.getConnectionUri())) {
      return (LrServerConnection) serverConnections.get(connection.getConnectionUri());
    }

    LrServerConnection serverConnection = connection.openConnection();
    serverConnections.put(connection.getConnectionUri(), serverConnection);
    notifyAgentAboutSocketMetadata(connection, serverConnection);

    return serverConnection;
  }

  private void closeServerConnection(LrServerConnection serverConnection) {
    serverConnections.remove(serverConnection.getURI());
    serverConnection.close();
  }

  /**
   * The size is taken before closing, so the result is the number of connections that were open;
   * iterating under the map's lock keeps concurrent puts out until the loop ends.
   */
  public int closeAllServerConnections() {
    int numberOfConnections;
    synchronized (serverConnections) {
      numberOfConnections = serverConnections.size();
      for (Iterator it = serverConnections.values()
        .iterator(); it.hasNext();) {
        LrServerConnection sc = (LrServerConnection) it.next();
        it.remove();
        sc.close();
      }
    }
    return numberOfConnections;
  }

  public boolean hasActiveConnections() {
    return !serverConnections.isEmpty();
  }

  /**
   * Starts a background copier from the server to the client, then writes the already-buffered
   * request bytes before copying the rest of the client stream, so the server receives the stream
   * from its first byte.
   */
  private void passthrough(ByteArrayOutputStream baos) {
    long startTime = System.currentTimeMillis();
    LrServerConnection serverConnection = null;
    try {
      socket.setSoTimeout(0);
      serverConnection = sessionStore.getOriginalConnection().openConnection();
      SocketOutputStreamHandler serverReader = new SocketOutputStreamHandler(serverConnection,
          parent, nameSuffix,
          serverConnection.getSocket().getInputStream(),
          socket.getOutputStream());
      serverReader.start();

      OutputStream sos = serverConnection.getSocket().getOutputStream();
      sos.write(baos.toByteArray());
      sos.flush();

      // Blocks until the client stream ends; Commons IO copy returns -1 when more than
      // Integer.MAX_VALUE bytes were copied.
      int numberOfBytes = IOUtils.copy(socket.getInputStream(), sos);
      if(log.isTraceEnabled()) {
        log.trace("No more data to read, exited while loop, copied " + numberOfBytes + " bytes in "
          + (System.currentTimeMillis() - startTime) + "ms");
      }
    } catch (IOException ex) {
      log.trace("Connection closed: {}", ex.getMessage());
    }
  }
}
