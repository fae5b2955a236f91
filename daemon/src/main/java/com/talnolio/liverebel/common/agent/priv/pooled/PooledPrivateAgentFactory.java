/*
 * Hands out lightweight pooled handles that all share one keyed pool. The pool's objects come from
 * a KeyedPoolableAgentFactory wrapping a RemotePrivateAgentFactory. newAgent only builds a handle;
 * pooled agents are borrowed when a handle is called, and close clears the pool.
 */
package com.talnolio.liverebel.common.agent.priv.pooled;

import com.talnolio.liverebel.common.agent.priv.PrivateAgent;
import com.talnolio.liverebel.common.agent.priv.PrivateAgentFactory;
import com.talnolio.liverebel.common.agent.priv.remote.RemotePrivateAgentFactory;

import java.net.URI;

import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PooledPrivateAgentFactory implements PrivateAgentFactory {

	private final Logger log = LoggerFactory.getLogger( getClass());
	private final KeyedObjectPool pool = new GenericKeyedObjectPool(
			new KeyedPoolableAgentFactory( new RemotePrivateAgentFactory( "Pooled Private Agent API")));
	
	public PrivateAgent newAgent( URI agentUrl) {
		return new PooledPrivateAgent( agentUrl, pool);
	}
	
	/**
	 * A handle owns nothing but its URL and a reference to the shared pool, so there is nothing to
	 * release for each agent.
	 */
	public void closeAgent( PrivateAgent agent) {
		// nothing to do
	}

	public void close() throws Exception {
		pool.clear();
	}

}
