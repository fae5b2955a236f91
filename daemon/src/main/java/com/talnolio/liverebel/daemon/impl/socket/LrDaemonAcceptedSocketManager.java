/*
 * Filters accepted sockets by source: only connections whose remote IP is in the peer daemon set
 * reach the base AcceptedSocketManager, and all others get null. Peers are tracked by InetAddress
 * alone, so a connection from any port of a registered host matches. A duplicate add or the
 * removal of an unknown address is only logged at info level and leaves the set unchanged.
 */
package com.talnolio.liverebel.daemon.impl.socket;

import com.talnolio.liverebel.common.socket.AcceptedSocketInfo;
import com.talnolio.liverebel.common.socket.AcceptedSocketManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepted socket manager that only registers sockets originating from the peer daemons.
 */
public class LrDaemonAcceptedSocketManager extends AcceptedSocketManager {
  private final Logger log = LoggerFactory.getLogger(getClass());
  /**
   * Synchronized so that add and remove calls can run while accept threads check membership.
   */
  private final Set peerDaemonAddresses = Collections.synchronizedSet(new HashSet(100));

  public void addPeerDaemonAddress(InetAddress addr) {
    if (peerDaemonAddresses.add(addr)) {
      log.debug("started accepting routing from {}", addr);
    }
    else {
      log.info("tried to start accepting routing from {}, but previous routing was already active, ignoring", addr);
    }
  }

  public void removePeerDaemonAddress(InetAddress addr) {
    if (peerDaemonAddresses.remove(addr)) {
      log.debug("stopped accepting routing from {}", addr);
    }
    else {
      log.info("tried to stop accepting routing from {}, but no routing was active, ignoring", addr);
    }
  }

  /**
   * Registers only those sockets that come from the accepted peer daemons.
   */
  public AcceptedSocketInfo registerAcceptedSocket(Socket socket) {
    InetSocketAddress addr = (InetSocketAddress) socket.getRemoteSocketAddress();
    if (peerDaemonAddresses.contains(addr.getAddress())) {
      return super.registerAcceptedSocket(socket);
    } else {
      return null;
    }
  }

  /**
   * Registers only those sockets that come from the accepted peer daemons.
   */
  public AcceptedSocketInfo registerAcceptedChannel(SocketChannel channel) {
    // Applies the same peer check as registerAcceptedSocket, using the channel's underlying
    // socket.
    InetSocketAddress addr = (InetSocketAddress) channel.socket().getRemoteSocketAddress();
    if (peerDaemonAddresses.contains(addr.getAddress())) {
      return super.registerAcceptedChannel(channel);
    } else {
      return null;
    }
  }
}
