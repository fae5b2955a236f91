/*
 * Runs a daemon thread that pulls bytes from one socket and forwards them to a callback, ending
 * with either connectionClosed or errorWhileReading. close interrupts the thread before closing
 * the stream, and run checks the interrupt flag in its handlers, so the failure this causes ends
 * the thread quietly instead of being reported.
 */
package com.talnolio.liverebel.daemon.impl.connection.socket;

import com.talnolio.liverebel.daemon.impl.connection.LrServerConnectionCallback;
import com.talnolio.liverebel.daemon.impl.util.SocketUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.ClosedByInterruptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LrSocketServerConnectionReader extends Thread {

	private final Logger log;

	private final Socket socket;
	private final InputStream is;
	private final LrServerConnectionCallback callback;

	public LrSocketServerConnectionReader(Socket socket, LrServerConnectionCallback callback) throws IOException {
		this.socket = socket;
		is = socket.getInputStream();
		this.callback = callback;
		String nameSuffix = "#port" + socket.getPort();
		log = LoggerFactory.getLogger(getClass().getName() + nameSuffix);
		setName("connection-reader" + nameSuffix);
		setDaemon(true);
	}

	public void run() {
		int n = 0;
		try {
			// One buffer is reused for every read, so the callback must use or copy the bytes
			// before it returns, because the next read overwrites them.
			byte[] buffer = new byte[4096];
			while (-1 != (n = is.read(buffer))) {
				callback.bytesArrived(buffer, 0, n);
			}
			callback.connectionClosed();
		} catch(ClosedByInterruptException e){
			log.trace("we were interrupted by ClosedByInterruptException");
		} catch (SocketException e) {
			// A closed or reset socket that this thread's own close did not cause is treated like
			// end of stream rather than as an error.
			if (SocketUtil.isSocketClosedError(e) && !isInterrupted()) {
				log.trace("connection was closed or reset, exiting read loop and notifying that connection was closed");
				callback.connectionClosed();
				return;
			}
			if (isInterrupted()) {
				log.trace("we were interrupted by SocketException");
				return;
			}
			if (!socket.isClosed()) {
				SocketUtil.debug(log, "target", socket);
				log.trace("SocketException: {}", e.getMessage());
			}
			callback.errorWhileReading(e);
		} catch (IOException e) {
			if (isInterrupted()) {
				log.trace("we were interrupted by IOException");
				return;
			}
			callback.errorWhileReading(e);
		} catch (Throwable t) {
			callback.errorWhileReading(t);
		}
	}

	public void close() {
		interrupt();
		try {
			// Closing a socket's input stream also closes the socket, which is what ends a read
			// blocked in run.
			is.close();
		} catch (IOException e) {
			log.trace("error while closing stream", e);
		}
	}

}
