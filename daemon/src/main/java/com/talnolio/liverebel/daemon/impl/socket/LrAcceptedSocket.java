/*
 * Wraps one accepted client socket: the constructor starts the handler's reader thread, and every
 * close path goes through closeThis, which closes the handler and, unless suppressed, reports to
 * the parent server socket. While isBlocked is set, the handler thread waits instead of processing
 * requests and connectionClosed does nothing; unblock clears the flag and wakes the waiting
 * thread.
 */
package com.talnolio.liverebel.daemon.impl.socket;

import com.talnolio.liverebel.common.socket.AcceptedSocketInfo;
import com.talnolio.liverebel.daemon.impl.protocol.LrProtocol;
import com.talnolio.liverebel.daemon.impl.session.LrSessionStore;

import java.io.IOException;
import java.net.Socket;

/**
 * An accepted client socket whose traffic is handled by an {@link LrAcceptedSocketHandler}.
 */
public class LrAcceptedSocket {

  private final LrServerSocket parent;
  final LrAcceptedSocketHandler reader;
  /**
   * Volatile because the handler thread reads it before each request while other threads set or
   * clear it.
   */
  public volatile boolean isBlocked = false;

  public LrAcceptedSocket(LrServerSocket parent, Socket socket, LrProtocol protocol, AcceptedSocketInfo socketInfo, LrSessionStore sessionStore, boolean isBlocked) throws IOException {
    this.parent = parent;
    this.isBlocked = isBlocked;

    reader = new LrAcceptedSocketHandler(this, socket, protocol, socketInfo, sessionStore);
    reader.start();
  }

  public void connectionClosed() {
    if (!isBlocked) {
      closeThis(true, false, true);
    }
  }

  public void close() {
    closeThis(true, true, true);
  }

  public void closeWithoutParentCallback() {
    closeThis(false, true, true);
  }

  public void closeWithoutSessionCallback() {
    closeThis(true, true, false);
  }

  /**
   * The three public close variants differ only in which callbacks are skipped; connectionClosed
   * uses the same flags as close() except that it leaves closeConnection false.
   */
  private void closeThis(boolean makeParentCallback, boolean closeConnection, boolean removeFromSession) {
    reader.close(closeConnection, removeFromSession);
    if (makeParentCallback) {
      parent.closedAcceptedSocket(this);
    }
  }

  public boolean isWaitingForActiveConnectionsToBeClosed() {
    return isBlocked && reader.hasActiveConnections();
  }

  public int closeActiveConnections() {
    return reader.closeAllServerConnections();
  }

  /**
   * The flag is cleared before notifyAll so that the woken thread sees it as false; notifying on
   * the handler's monitor matches its synchronized wait(1000), so processing resumes at once
   * instead of after the timeout.
   */
  void unblock() {
    isBlocked = false;
    synchronized (reader) {
      reader.notifyAll();
    }
  }
}
