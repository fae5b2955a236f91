/*
 * Wraps one socket as a server connection, pairing it with a URI and a flag that records whether
 * metadata has been sent. Writes go through the output stream taken once at construction, while
 * reading is left to callers through getInputStream or getSocket. close shuts the cached stream
 * first and then the socket, logging any failure only at trace level.
 */
package com.talnolio.liverebel.daemon.impl.connection.socket;

import com.talnolio.liverebel.daemon.impl.connection.LrServerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LrSocketServerConnection implements LrServerConnection {

	/**
	 * Named after the class plus the socket's remote port, so output from several connections can
	 * be told apart.
	 */
	private final Logger log;

	private final Socket socket;
	private final OutputStream os;
	private final URI uri;
	/**
	 * A plain unsynchronized field; this class only stores it for callers and never reads it
	 * itself.
	 */
	private boolean metadataSent;

	public LrSocketServerConnection(Socket socket, URI uri) throws IOException {
		this.socket = socket;
		this.uri = uri;
		os = socket.getOutputStream();
		log = LoggerFactory.getLogger(getClass().getName() + "#port" + socket.getPort());
	}

	public void writeBytes(byte[] buffer, int off, int len) throws IOException {
		os.write(buffer, off, len);
	}

	public void flush() throws IOException {
		os.flush();
	}

	public void close() {
		try {
			if (os != null) {
				os.close();
			}
		} catch (IOException e) {
			log.trace("error while closing stream", e);
		} finally {
			// Runs in finally so the socket is still closed when closing the stream throws.
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				log.trace("error while closing socket", e);
			}
		}
	}

	public InetSocketAddress getRemoteSocketAddress() {
		return (InetSocketAddress) socket.getRemoteSocketAddress();
	}

	public InetSocketAddress getLocalSocketAddress() {
		return (InetSocketAddress) socket.getLocalSocketAddress();
	}

	public String toString() {
		return "LrSocketServerConnection [" + socket + "]";
	}

	public URI getURI() {
		return uri;
	}

	public boolean hasMetadataSent() {
		return metadataSent;
	}

	public void setMetadataSent(boolean sent) {
		this.metadataSent = sent;
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public Socket getSocket() {
		return socket;
	}

}
