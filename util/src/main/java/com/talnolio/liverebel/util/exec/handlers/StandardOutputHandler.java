package com.talnolio.liverebel.util.exec.handlers;

import java.io.InputStream;

/**
 * Both streams feed every child through this composite, from two reader threads at the same time.
 */
public class StandardOutputHandler extends CompositeLineHandler implements OutputHandler {

	private volatile String id;

	private volatile StreamHandler outputHandler;
	private volatile StreamHandler errorHandler;

	/**
	 * Call this before the streams are handed over; otherwise the reader threads are named
	 * "null-out" and "null-err".
	 */
	public StandardOutputHandler redirectToStandardOutput(String id) {
		this.id = id;
		add(new InfoLogLineHandler(id));
		return this;
	}

	public void standardOutput(InputStream in) {
		// The out stream was consumed by process,
		// we must consume it so the process can continue.
		outputHandler = new StreamHandler(id + "-out", in, this);
		outputHandler.start();
	}

	public void errorStream(InputStream in) {
		// The err stream was consumed by process,
		// we must consume it so the process can continue.
		errorHandler = new StreamHandler(id + "-err", in, this);
		errorHandler.start();
	}

	/**
	 * Waits only for readers already started, and returns at once if none were.
	 */
	public void join() throws InterruptedException {
		if (outputHandler != null) {
			outputHandler.join();
		}
		if (errorHandler != null) {
			errorHandler.join();
		}
	}
}
