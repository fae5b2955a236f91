/*
 * Defines the callback that tells an agent a socket was accepted, giving the socket's three
 * addresses.
 */
package com.talnolio.liverebel.common.agent.priv;

import java.net.InetSocketAddress;

public interface PrivateAgent {

    public void acceptedSocket(InetSocketAddress socketAddrOnDaemon, InetSocketAddress localAddr, InetSocketAddress remoteAddr) throws Exception;
    
}
