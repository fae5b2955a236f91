/*
 * Receives arrived bytes, connection closure and read errors from a server connection.
 */
package com.talnolio.liverebel.daemon.impl.connection;

public interface LrServerConnectionCallback {
  void bytesArrived(byte[] inBuf, int off, int done);
  void connectionClosed();
  void errorWhileReading(Throwable e);
}
