package com.talnolio.liverebel.daemon.impl.protocol;

import com.talnolio.liverebel.daemon.impl.connection.LrCombinedConnection;
import com.talnolio.liverebel.daemon.impl.connection.LrServerConnection;
import com.talnolio.liverebel.daemon.impl.session.LrSession;
import com.talnolio.liverebel.daemon.impl.session.LrSessionStore;
import com.talnolio.liverebel.daemon.impl.socket.LrAcceptedSocketHandler;

import java.net.Socket;

import org.apache.http.HttpRequest;

/**
 * One client request as parsed by a protocol. The socket handler fills in the connection it is
 * forwarded over; the session comes from the session id the request carries.
 */
public class LrProtocolRequest {
  private final HttpRequest httpMessage;
  private final String sessionId;
  private final LrHttpMethod method;
  private final Socket socket;
  private final long startTime = System.currentTimeMillis();

  public volatile boolean isKeepAlive;
  /** Set once the request has been interrupted; it is then not sent again. */
  public volatile boolean expired;
  public LrSession session;
  public LrCombinedConnection connection;
  public LrServerConnection serverConnection;
  public LrAcceptedSocketHandler handler;

  public LrProtocolRequest(HttpRequest httpMessage, String sessionId, boolean isKeepAlive, LrHttpMethod method, Socket socket) {
    this.httpMessage = httpMessage;
    this.sessionId = sessionId;
    this.isKeepAlive = isKeepAlive;
    this.method = method;
    this.socket = socket;
  }

  public HttpRequest getHttpMessage() {
    return httpMessage;
  }

  public String getSessionId() {
    return sessionId;
  }

  public LrHttpMethod getMethod() {
    return method;
  }

  /**
   * A request with a session id joins that session, which is created on the store's current
   * connection when the id is not known yet.
   */
  public void initSession(LrSessionStore store) {
    if (sessionId != null) {
      session = store.getSessionOrAddNewIfMissing(sessionId);
    }
  }

  /**
   * Marks the request expired and closes its connection to the server, so the exchange in
   * progress fails.
   */
  public void interrupt() {
    if (handler != null) {
      handler.interruptRequest(this);
    }
    if (serverConnection != null) {
      serverConnection.close();
    }
  }

  public long getProcessingDurationinMillis(long now) {
    return now - startTime;
  }

  public String toString() {
    return method + " " + httpMessage.getRequestLine().getUri() + " [session=" + sessionId + ", keepAlive=" + isKeepAlive + ", from=" + socket.getRemoteSocketAddress() + "]";
  }
}
