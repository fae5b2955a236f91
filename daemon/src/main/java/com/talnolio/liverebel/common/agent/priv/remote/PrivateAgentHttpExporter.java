/*
 * Serves a PrivateAgent through the base HTTP exporter under the string privateAgent. Requests on
 * the accepted-socket path are routed to a handler that calls the given agent.
 */
package com.talnolio.liverebel.common.agent.priv.remote;

import com.talnolio.liverebel.common.agent.priv.PrivateAgent;
import com.talnolio.liverebel.common.agent.priv.remote.handlers.AcceptedSocketHandler;
import com.talnolio.liverebel.common.remote.base.LrHttpExporter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PrivateAgentHttpExporter extends LrHttpExporter implements RemotePrivateAgentConstants {

	public PrivateAgentHttpExporter(String bindHost, PrivateAgent agent) {
		// Delegates with a null external host.
		this(bindHost, null, agent);
	}

	public PrivateAgentHttpExporter(String bindHost, String externalHost, PrivateAgent agent) {
		super("privateAgent", bindHost, externalHost, makeDefaultHandlerMap(agent));
	}

	private static Map makeDefaultHandlerMap(PrivateAgent agent) {
		// The synchronized wrapper guards the map against concurrent access; only the
		// accepted-socket handler is put into it.
		Map handlers = Collections.synchronizedMap(new HashMap(20));

		handlers.put( PATH_ACCEPTED_SOCKET, new AcceptedSocketHandler(agent));

		return handlers;
	}

}
