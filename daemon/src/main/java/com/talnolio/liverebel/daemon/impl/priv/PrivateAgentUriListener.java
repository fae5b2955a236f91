package com.talnolio.liverebel.daemon.impl.priv;

import java.net.URI;

/**
 * Listener for the URI where the private agent can be called.
 */
public interface PrivateAgentUriListener {
	/**
	 * Called by LocalPrivateDaemon.callMeAt while it holds the listener list lock.
	 */
	void setAgentUri(URI agentApiUrl);
}
