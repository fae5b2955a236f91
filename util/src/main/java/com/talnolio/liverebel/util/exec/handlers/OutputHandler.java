package com.talnolio.liverebel.util.exec.handlers;

import java.io.InputStream;

/**
 * Receives a process's output and error streams so that an implementation can read them.
 */
public interface OutputHandler {

	public void standardOutput(InputStream in);

	public void errorStream(InputStream inputStream);

}
