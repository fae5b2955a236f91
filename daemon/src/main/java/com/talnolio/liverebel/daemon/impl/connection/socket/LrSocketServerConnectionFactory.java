/*
 * Opens a new TCP socket to the host and port of a URI for each request and wraps it in a socket
 * server connection; closing delegates to that connection.
 */
package com.talnolio.liverebel.daemon.impl.connection.socket;

import com.talnolio.liverebel.daemon.impl.connection.LrServerConnection;
import com.talnolio.liverebel.daemon.impl.connection.LrServerConnectionFactory;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;

public class LrSocketServerConnectionFactory implements LrServerConnectionFactory {

	/**
	 * No connect timeout is passed, so this blocks until the socket connects or fails; a URI
	 * without a port gives -1, which Socket rejects.
	 */
	public LrServerConnection openConnection(URI connectionUri) throws IOException {
		try {
			// An unresolvable host is rethrown unchecked.
			return new LrSocketServerConnection(new Socket(connectionUri.getHost(), connectionUri.getPort()), connectionUri);
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}

	public void closeConnection(LrServerConnection connection) {
		connection.close();
	}

	public void releaseConnection(LrServerConnection connection) {
	// Connections are not reused, do nothing.
	}

}
