package com.talnolio.liverebel.daemon.impl.protocol;

import com.talnolio.liverebel.daemon.impl.session.LrSession;
import com.talnolio.liverebel.daemon.impl.session.LrSessionStore;

import org.apache.http.HttpResponse;

/**
 * One server response to a forwarded request.
 */
public class LrProtocolResponse {
  private final HttpResponse httpMessage;
  private final String sessionId;
  private final LrProtocolRequest request;

  public volatile boolean isKeepAlive;

  public LrProtocolResponse(HttpResponse httpMessage, String sessionId, LrProtocolRequest request, boolean isKeepAlive) {
    this.httpMessage = httpMessage;
    this.sessionId = sessionId;
    this.request = request;
    this.isKeepAlive = isKeepAlive;
  }

  public HttpResponse getHttpMessage() {
    return httpMessage;
  }

  public String getSessionId() {
    return sessionId;
  }

  /**
   * A session id handed out by the server sticks to the connection that served the request. When
   * the server replaces the request's session id, the session is renamed and keeps its connection.
   */
  public void initSession(LrSessionStore store) {
    if (sessionId == null || sessionId.equals(request.getSessionId())) {
      return;
    }
    LrSession session = request.session;
    if (session == null) {
      store.getSessionOrAddNewIfMissing(sessionId, request.connection);
    } else {
      store.renameSession(session, sessionId);
    }
  }

  public String toString() {
    return httpMessage.getStatusLine() + " [session=" + sessionId + ", keepAlive=" + isKeepAlive + "]";
  }
}
