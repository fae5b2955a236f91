package com.talnolio.liverebel.util.exec.handlers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each line at info level to a logger named by the constructor argument.
 */
public class InfoLogLineHandler implements LineHandler {
	private final Logger log;

	public InfoLogLineHandler(String name) {
		this.log = LoggerFactory.getLogger(name);
	}

	public void line(String line) {
		log.info(line);
	}
}
