/*
 * Moves the managed process into the stopping state through the daemon. The body is never read,
 * and "ok" is written only when the call returns normally.
 */
package com.talnolio.liverebel.daemon.impl.priv.remote.handlers;

import com.talnolio.liverebel.common.daemon.priv.PrivateDaemon;

import java.io.Reader;
import java.io.Writer;

public class SetStateStoppingHandler extends AbstractPrivateDaemonHandler {
	public SetStateStoppingHandler(PrivateDaemon daemon) {
		super(daemon);
	}

	public void handle(Reader r, Writer w) throws Exception {
		log.trace("request received");
		daemon.setStateStopping();
		log.trace("set stopping status successfully");
		w.write("ok");
	}
}
