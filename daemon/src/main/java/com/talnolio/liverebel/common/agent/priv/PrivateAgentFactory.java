/*
 * Creates an agent for a URL and releases it later; closing the factory frees whatever the factory
 * itself holds.
 */
package com.talnolio.liverebel.common.agent.priv;

import com.talnolio.liverebel.common.ZtClosable;

import java.net.URI;

public interface PrivateAgentFactory extends ZtClosable {

    public PrivateAgent newAgent(URI agentUrl);

    public void closeAgent(PrivateAgent agent);
    
}
