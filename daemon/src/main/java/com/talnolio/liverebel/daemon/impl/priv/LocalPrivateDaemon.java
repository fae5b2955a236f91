/*
 * Carries out the daemon side of the private daemon protocol by routing each call to a
 * collaborator. Heartbeats go to the tracker, lifecycle and state calls to the process handler,
 * socket calls to the socket manager, and agent URIs to every registered listener. The process
 * handler is not set by the constructor, so setProcessHandler must run before restartMe,
 * serverReady or any setState call. The socket methods wrap checked IOExceptions in
 * RuntimeException, so they declare none.
 */
package com.talnolio.liverebel.daemon.impl.priv;

import com.talnolio.liverebel.common.daemon.priv.PrivateDaemon;
import com.talnolio.liverebel.daemon.impl.process.AgentHandler;
import com.talnolio.liverebel.daemon.impl.process.HeartBeatTracker;
import com.talnolio.liverebel.daemon.impl.socket.LrServerSocketManager;

import edu.emory.mathcs.backport.java.util.LinkedList;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Collection;
import java.util.Iterator;

/**
 * "Local" implementation of the {@link PrivateDaemon} interface.
 */
public class LocalPrivateDaemon implements PrivateDaemon {
	private final HeartBeatTracker heartBeatTracker;
	/**
	 * Not final and left null by the constructor. It is assigned later through setProcessHandler
	 * and used by every lifecycle and state method.
	 */
	private AgentHandler processHandler;

	// holds PrivateAgentUriListener instances, guarded by itself
	private final Collection agentUriListeners = new LinkedList();
	private final LrServerSocketManager socketManager;

	public LocalPrivateDaemon(HeartBeatTracker heartBeatTracker, LrServerSocketManager socketManager) {
		this.heartBeatTracker = heartBeatTracker;
		this.socketManager = socketManager;
	}

	public void setProcessHandler(AgentHandler processHandler) {
		this.processHandler = processHandler;
	}

	public void addAgentUriListener(PrivateAgentUriListener agentUriListener) {
		synchronized (agentUriListeners) {
			agentUriListeners.add(agentUriListener);
		}
	}

	// ================== PrivateDaemon method implementations ==================

	public void callMeAt(URI agentApiUrl) throws Exception {
		// Holding the list's own lock for the whole loop stops a concurrent addAgentUriListener
		// from changing the list while it is being iterated. Each listener gets the same URI in
		// insertion order, and with no listeners the call does nothing.
		synchronized (agentUriListeners) {
			for (Iterator it = agentUriListeners.iterator(); it.hasNext();) {
				PrivateAgentUriListener l = (PrivateAgentUriListener) it.next();
				l.setAgentUri(agentApiUrl);
			}
		}
	}

	public void heartbeat() {
		heartBeatTracker.beat();
	}

	public void restartMe() {
		// Stop gets up to 30000 ms, that is 30 seconds, to finish gracefully. Start runs only
		// after stop returns normally, so if stop throws, the process is not started again.
		long gracefulShutdownTimeoutInMillis = 30000;
		try {
			processHandler.stop(gracefulShutdownTimeoutInMillis);
			processHandler.start();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void serverReady(String name, String version) throws Exception {
		processHandler.init(name, version);
	}

	public void setStateRunning() throws Exception {
		processHandler.setRunning();
	}

	public void setStateStopping() throws Exception {
		processHandler.setStopping();
	}

	public void setStateFailed(String reason) throws Exception {
		processHandler.setFailed(reason);
	}

	/**
	 * The id returned by the manager is the handle that callers later pass to activateServerSocket
	 * and closeServerSocket.
	 */
	public String bindServerSocket(InetSocketAddress addr, int backlog, String protocol) {
		try {
			return socketManager.bindServerSocket(addr, backlog, protocol);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void activateServerSocket(String socketId, URI connectionUri) {
		try {
			socketManager.activateServerSocket(socketId, connectionUri);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void closeServerSocket(String socketId) {
		try {
			socketManager.closeServerSocket(socketId);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
