/*
 * Describes one connection to the server: writing and flushing raw bytes, closing, a flag
 * recording whether metadata was sent, the socket with its addresses and streams, and the URI it
 * was opened for.
 */
package com.talnolio.liverebel.daemon.impl.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public interface LrServerConnection {
  void writeBytes(byte[] packet, int off, int len) throws IOException;
  void flush() throws IOException;
  void close();

  boolean hasMetadataSent();
  void setMetadataSent(boolean metadataSent);
  
  InetSocketAddress getLocalSocketAddress();
  InetSocketAddress getRemoteSocketAddress();

  Socket getSocket();
  InputStream getInputStream() throws IOException;
  OutputStream getOutputStream() throws IOException;
  URI getURI();
}
