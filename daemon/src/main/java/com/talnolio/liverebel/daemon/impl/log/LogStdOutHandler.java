/*
 * Sends a process's stdout and stderr only to line handlers, with no console stream, each under
 * this class's name plus ".stdout" or ".stderr". Every call builds a new handler.
 */
package com.talnolio.liverebel.daemon.impl.log;

import com.talnolio.liverebel.daemon.impl.process.InfoLogLineHandler;
import com.talnolio.liverebel.daemon.impl.process.io.OutputHandler;
import com.talnolio.liverebel.daemon.impl.process.io.StdOutHandler;

/**
 * Redirects output of a Process to the log.
 * 
 */
public class LogStdOutHandler implements StdOutHandler {

	public OutputHandler getOut() {
		return new OutputHandler(new InfoLogLineHandler(getClass().getName() + ".stdout"));
	}

	public OutputHandler getErr() {
		return new OutputHandler(new InfoLogLineHandler(getClass().getName() + ".stderr"));
	}

}
