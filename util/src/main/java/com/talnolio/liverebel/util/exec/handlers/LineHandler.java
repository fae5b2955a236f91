package com.talnolio.liverebel.util.exec.handlers;

/**
 * Receives one line of text at a time, such as a line of a process's output.
 */
public interface LineHandler {
	public void line(String line);
}
