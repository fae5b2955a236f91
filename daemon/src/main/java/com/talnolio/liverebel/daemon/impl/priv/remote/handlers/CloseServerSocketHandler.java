/*
 * Closes the server socket named by the socketId field of a JSON object body, which is the id a
 * bind request returned. The reply is "ok" after the daemon's close returns.
 */
package com.talnolio.liverebel.daemon.impl.priv.remote.handlers;

import com.talnolio.liverebel.common.daemon.priv.PrivateDaemon;

import java.io.Reader;
import java.io.Writer;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class CloseServerSocketHandler extends AbstractPrivateDaemonHandler {
	public CloseServerSocketHandler(PrivateDaemon daemon) {
		super(daemon);
	}

	public void handle(Reader r, Writer w) throws Exception {
		JSONObject o = (JSONObject)JSONValue.parse(r);
		// A body without socketId yields null, and that null is passed to the daemon unchecked.
		String socketId = (String)o.get("socketId");
		log.trace("request: {}", socketId);
		daemon.closeServerSocket(socketId);
		log.trace("closed successfully");
		w.write("ok");
	}
}
