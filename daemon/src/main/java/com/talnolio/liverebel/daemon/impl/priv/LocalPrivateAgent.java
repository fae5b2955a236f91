/*
 * Passes accepted-socket notifications from the private agent protocol straight to the server
 * socket manager given at construction, and keeps no other state.
 */
package com.talnolio.liverebel.daemon.impl.priv;

import com.talnolio.liverebel.common.agent.priv.PrivateAgent;
import com.talnolio.liverebel.daemon.impl.socket.LrServerSocketManager;

import java.net.InetSocketAddress;

/**
 * "Local" implementation of the {@link PrivateAgent} interface.
 */
public class LocalPrivateAgent implements PrivateAgent {

	private final LrServerSocketManager serverSocketManager;

	public LocalPrivateAgent(LrServerSocketManager serverSocketManager) {
		this.serverSocketManager = serverSocketManager;
	}

	/**
	 * All three addresses go to the manager unchanged and in the same order, and any exception the
	 * manager throws reaches the caller as it is.
	 */
	public void acceptedSocket(InetSocketAddress socketAddrOnDaemon, InetSocketAddress localAddr, InetSocketAddress remoteAddr) throws Exception {
		serverSocketManager.acceptedSocket(socketAddrOnDaemon, localAddr, remoteAddr);
	}

}
