package com.talnolio.liverebel.util.exec.handlers;

import java.io.InputStream;
import java.io.StringWriter;

/**
 * Gathers stdout and stderr into one buffer. Each line ends with the platform line separator.
 */
public class StringOutputHandler implements OutputHandler {

	private final String id;
	private final StringWriter sw = new StringWriter();

	private volatile StreamHandler outputHandler;
	private volatile StreamHandler errorHandler;

	public StringOutputHandler(String id) {
		this.id = id;
	}

	public void standardOutput(InputStream in) {
		// The out stream was consumed by process,
		// we must consume it so the process can continue.
		outputHandler = new StreamHandler(id + "-out", in, new RedirectLineHandler(sw));
		outputHandler.start();
	}

	public void errorStream(InputStream in) {
		// The err stream was consumed by process,
		// we must consume it so the process can continue.
		errorHandler = new StreamHandler(id + "-err", in, new RedirectLineHandler(sw));
		errorHandler.start();
	}

	private void join() throws InterruptedException {
		if (outputHandler != null) {
			outputHandler.join();
		}
		if (errorHandler != null) {
			errorHandler.join();
		}
	}

	/**
	 * This methods blocks waiting for completion of stream handlers.<br/>
	 * 
	 * @return all gathered data
	 * @throws InterruptedException if interrupted during waiting
	 */
	public String getString() throws InterruptedException {
		// Waits only for readers already started. Called before the streams are given, it returns
		// what has been gathered so far.
		join();

		return sw.getBuffer().toString();
	}
}
