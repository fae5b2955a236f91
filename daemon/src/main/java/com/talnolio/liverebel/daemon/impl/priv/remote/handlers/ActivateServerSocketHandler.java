/*
 * Handles a request to activate a bound server socket. The JSON body is parsed into an
 * ActivateServerSocketBean, its socket id and connection URI go to the daemon, and "ok" is written
 * only after that call returns.
 */
package com.talnolio.liverebel.daemon.impl.priv.remote.handlers;

import com.talnolio.liverebel.common.daemon.priv.PrivateDaemon;
import com.talnolio.liverebel.common.daemon.priv.remote.ActivateServerSocketBean;

import java.io.Reader;
import java.io.Writer;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ActivateServerSocketHandler extends AbstractPrivateDaemonHandler {
	public ActivateServerSocketHandler(PrivateDaemon daemon) {
		super(daemon);
	}

	public void handle(Reader r, Writer w) throws Exception {
		// The body must be a JSON object. Any other JSON value, such as an array, fails this cast
		// with ClassCastException, and nothing is written.
		ActivateServerSocketBean bean = new ActivateServerSocketBean((JSONObject)JSONValue.parse(r));
		log.trace("request: {}", bean);
		daemon.activateServerSocket(bean.getSocketId(), bean.getConnectionUri());
		log.trace("activated successfully");
		w.write("ok");
	}
}
