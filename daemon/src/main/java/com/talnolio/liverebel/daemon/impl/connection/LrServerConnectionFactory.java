/*
 * Opens server connections by URI, and takes them back either by closing or by releasing them.
 */
package com.talnolio.liverebel.daemon.impl.connection;

import java.io.IOException;
import java.net.URI;

public interface LrServerConnectionFactory {
  LrServerConnection openConnection(URI uri) throws IOException;
  void closeConnection(LrServerConnection conn);
  void releaseConnection(LrServerConnection conn);
}
