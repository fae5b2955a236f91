package com.talnolio.liverebel.daemon.impl.socket;

/**
 * Notified by a blocked server socket once its last alive accepted socket closes.
 */
public interface LrServerSocketBlockStatusChangeListener {
  /** Calling this indicates that we don't have any alive connections left through this server socket */
  void blockRequestsComplete(LrServerSocket serverSocket);
}
