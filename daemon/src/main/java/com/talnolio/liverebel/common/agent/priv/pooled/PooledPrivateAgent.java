/*
 * Forwards each accepted-socket call to an agent borrowed from a shared keyed pool under this
 * handle's URL, then gives that agent back. Many cheap handles can therefore share the pooled
 * agents, with one key for each URL.
 */
package com.talnolio.liverebel.common.agent.priv.pooled;

import com.talnolio.liverebel.common.agent.priv.PrivateAgent;

import java.net.InetSocketAddress;
import java.net.URI;

import org.apache.commons.pool.KeyedObjectPool;

public class PooledPrivateAgent implements PrivateAgent {
    
    private final URI agentUrl;
    /**
     * The pool is shared with the factory and with the other handles, and is keyed by agentUrl.
     */
    private final KeyedObjectPool pool;
    
    public PooledPrivateAgent(URI agentUrl, KeyedObjectPool pool) {
        this.agentUrl = agentUrl;
        this.pool = pool;
    }

    /**
     * The agent goes back to the pool in the finally block even when the call throws; if borrowing
     * itself failed, agent is still null and nothing is returned.
     */
    public void acceptedSocket(InetSocketAddress socketAddrOnDaemon, InetSocketAddress localAddr, InetSocketAddress remoteAddr) throws Exception {
        PrivateAgent agent = null;
        try {
            agent = borrow();
            agent.acceptedSocket(socketAddrOnDaemon, localAddr, remoteAddr);
        }
        finally {
            returnAgent(agent);
        }
    }

    private void returnAgent(PrivateAgent agent) throws Exception {
        if (agent != null) {
            pool.returnObject(agentUrl, agent);
        }
    }
    
    private PrivateAgent borrow() throws Exception {
        return (PrivateAgent) pool.borrowObject(agentUrl);
    }

}
