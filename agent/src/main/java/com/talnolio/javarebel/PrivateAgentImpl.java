package com.talnolio.javarebel;

import com.talnolio.liverebel.common.agent.priv.PrivateAgent;

import java.net.InetSocketAddress;

/**
 * The agent's side of the daemon's /acceptedSocket call: the daemon reports each connection it
 * forwards, so the accepted socket can report the client's addresses instead of the daemon's.
 */
public class PrivateAgentImpl implements PrivateAgent {

  public void acceptedSocket(InetSocketAddress socketAddrOnDaemon, InetSocketAddress localAddr, InetSocketAddress remoteAddr) {
    SocketRegistry.registerMapping(socketAddrOnDaemon, localAddr, remoteAddr);
  }
}
