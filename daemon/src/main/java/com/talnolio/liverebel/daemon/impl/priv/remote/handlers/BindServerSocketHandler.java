/*
 * Handles a bind request. The JSON body becomes a BindServerSocketBean, its address, backlog and
 * protocol are passed to the daemon, and the socket id the daemon returns becomes the plain-text
 * response.
 */
package com.talnolio.liverebel.daemon.impl.priv.remote.handlers;

import com.talnolio.liverebel.common.daemon.priv.PrivateDaemon;
import com.talnolio.liverebel.common.daemon.priv.remote.BindServerSocketBean;

import java.io.Reader;
import java.io.Writer;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class BindServerSocketHandler extends AbstractPrivateDaemonHandler {
	public BindServerSocketHandler(PrivateDaemon daemon) {
		super(daemon);
	}

	public void handle(Reader r, Writer w) throws Exception {
		BindServerSocketBean bean = new BindServerSocketBean((JSONObject)JSONValue.parse(r));
		log.trace("request: {}", bean);
		String socketId = daemon.bindServerSocket(bean.getBindAddr(), bean.getBacklog(), bean.getProtocol());
		log.trace("response: {}", socketId);
		// The client must keep this id, because activate and close requests name the socket by it.
		w.write(socketId);
	}

}
