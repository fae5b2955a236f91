/*
 * Builds agents that call a remote API. Each newAgent wraps a fresh BetterRemote for the URL,
 * labelled with this factory's system name.
 */
package com.talnolio.liverebel.common.agent.priv.remote;

import com.talnolio.liverebel.common.agent.priv.PrivateAgent;
import com.talnolio.liverebel.common.agent.priv.PrivateAgentFactory;
import com.talnolio.liverebel.common.remote.BetterRemote;

import java.net.URI;

public class RemotePrivateAgentFactory implements PrivateAgentFactory {

    private final String remoteSystemName;
    
    /**
     * Uses the default label; the pooled factory passes its own label instead.
     */
    public RemotePrivateAgentFactory() {
        this( "Private Agent API");
    }

    public RemotePrivateAgentFactory(String remoteSystemName) {
        this.remoteSystemName = remoteSystemName;
    }
    
    public PrivateAgent newAgent(URI apiUrl) {
        return new RemotePrivateAgentImpl( new BetterRemote( remoteSystemName, apiUrl));
    }

    /**
     * The cast means an agent from another factory throws ClassCastException here.
     */
    public void closeAgent(PrivateAgent agent) {
        ((RemotePrivateAgentImpl)agent).close();
    }

    /**
     * Agents are released one by one through closeAgent, and the factory keeps no state besides
     * its label.
     */
    public void close() {
        // nothing to do
    }

}
