/*
 * Matches sockets or channels with address pairs that another party registers under a "host:port"
 * key. registerAddresses and the attach methods meet in a two-sided exchange: whichever arrives
 * first leaves a pair under the key, and the other takes it out. An attached socket or channel is
 * then stored against its pair for later lookup and removal. A late registration finds no waiter
 * and leaves a complete pair for the next attach with the same key.
 */
package com.talnolio.liverebel.common.socket;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AddressPairCache
{
  /**
   * Exchange entries keyed by host address and port. Compound get-then-put steps lock on this
   * synchronized map itself, which is the same lock its own methods use.
   */
  private final Map pairsByAddress = Collections.synchronizedMap(new HashMap(1000));
  /**
   * Keys are the Socket or SocketChannel objects themselves, compared by their own equals.
   */
  private final Map pairsByEndpoint = Collections.synchronizedMap(new HashMap(1000));

  public AddressPair attachSocket(Socket socket) {
    // The socket's remote address is the key that must match the address a registration reports.
    AddressPair pair = awaitPair((InetSocketAddress)socket.getRemoteSocketAddress());
    if (pair != null) {
      this.pairsByEndpoint.put(socket, pair);
    }
    return pair;
  }

  public AddressPair attachChannel(SocketChannel channel) {
    AddressPair pair = awaitPair((InetSocketAddress)channel.socket().getRemoteSocketAddress());
    if (pair != null) {
      this.pairsByEndpoint.put(channel, pair);
    }
    return pair;
  }

  public AddressPair getPairFor(Object socketChannelOrSocket) {
    return (AddressPair)this.pairsByEndpoint.get(socketChannelOrSocket);
  }

  public AddressPair removePair(Object socketChannelOrSocket) {
    return (AddressPair)this.pairsByEndpoint.remove(socketChannelOrSocket);
  }

  // Uses an already registered pair, or waits up to five seconds for one to be registered.
  private AddressPair awaitPair(InetSocketAddress remoteAddress) {
    String addressKey = addressKey(remoteAddress);
    AddressPair pair;
    boolean placed = false;
    synchronized (this.pairsByAddress) {
      pair = (AddressPair)this.pairsByAddress.get(addressKey);
      if (pair == null) {
        pair = new AddressPair();
        this.pairsByAddress.put(addressKey, pair);
        placed = true;
      } else {
        // The registration came first and its pair is already complete, so it is consumed here and
        // not reused.
        this.pairsByAddress.remove(addressKey);
      }
    }
    if (placed) {
      // The wait happens outside the map lock, so registerAddresses can still enter and fill this
      // pair.
      pair.awaitAddresses(5000L);
      // The placeholder is removed whether or not it was filled.
      this.pairsByAddress.remove(addressKey);
    }
    // A timeout or an interrupt leaves the pair incomplete, so the caller gets null and nothing is
    // attached.
    return pair.isComplete() ? pair : null;
  }

  public void registerAddresses(InetSocketAddress socketAddrOnDaemon, InetSocketAddress localAddress, InetSocketAddress remoteAddress) {
    String addressKey = addressKey(socketAddrOnDaemon);
    synchronized (this.pairsByAddress) {
      AddressPair pair = (AddressPair)this.pairsByAddress.get(addressKey);
      // No waiter is present, so a complete pair is stored for an attach that arrives later.
      if (pair == null) {
        AddressPair newPair = new AddressPair(localAddress, remoteAddress);
        this.pairsByAddress.put(addressKey, newPair);
      } else {
        pair.setAddresses(localAddress, remoteAddress);
      }
    }
  }

  private String addressKey(InetSocketAddress sockAddr) {
    return new StringBuffer().append(sockAddr.getAddress().getHostAddress()).append(":").append(sockAddr.getPort()).toString();
  }
}
