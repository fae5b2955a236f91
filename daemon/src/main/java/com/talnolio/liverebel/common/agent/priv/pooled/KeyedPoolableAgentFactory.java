package com.talnolio.liverebel.common.agent.priv.pooled;

import com.talnolio.liverebel.common.agent.priv.PrivateAgent;
import com.talnolio.liverebel.common.agent.priv.PrivateAgentFactory;

import java.net.URI;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;

/**
 * Makes the pooled agents, one kind per agent URL, through the given factory.
 */
public class KeyedPoolableAgentFactory extends BaseKeyedPoolableObjectFactory {

	private final PrivateAgentFactory factory;

	public KeyedPoolableAgentFactory(PrivateAgentFactory factory) {
		this.factory = factory;
	}

	public Object makeObject(Object agentUrl) throws Exception {
		return factory.newAgent((URI) agentUrl);
	}

	public void destroyObject(Object agentUrl, Object agent) throws Exception {
		factory.closeAgent((PrivateAgent) agent);
	}

}
