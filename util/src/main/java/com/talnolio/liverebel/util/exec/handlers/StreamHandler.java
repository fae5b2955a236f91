package com.talnolio.liverebel.util.exec.handlers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A daemon thread that reads lines until end of stream and passes each one to a LineHandler, then
 * closes the reader. The thread does not keep the JVM alive.
 */
public class StreamHandler extends Thread {

	private final Logger log;

	private final BufferedReader reader;
	private final LineHandler handler;

	public StreamHandler(String id, InputStream is, LineHandler handler) {
		setName(id);
		setDaemon(true);
		log = LoggerFactory.getLogger(getClass().getName() + "." + id);

		// InputStreamReader without a charset decodes with the platform default.
		this.reader = new BufferedReader(new InputStreamReader(is));
		this.handler = handler;
	}

	public void run() {
		log.debug("Started proxying {} to {}.", reader, handler);
		try {

			String line;
			while ((line = reader.readLine()) != null) {
				handler.line(line);
			}

		} catch (IOException e) {

			String m = e.getMessage();
			// These two messages mean the stream was closed under the reader, so they end the loop
			// without being logged as errors.
			if ("Stream closed".equals(m) || "Bad file descriptor".equals(m)) {
				// the stream was closed, nothing to report
			} else {
				log.error("Error occurred:", e);
			}

		} finally {

			try {
				reader.close();
			} catch (IOException e2) {
				log.error("Failed to close:", e2);
			}

			log.debug("Finished.");
		}
	}
}
