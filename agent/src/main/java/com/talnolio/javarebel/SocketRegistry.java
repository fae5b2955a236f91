/*
 * Holds two static stores: a synchronized map from server socket objects to their SocketBinding,
 * and an AddressPairCache for accepted sockets and channels. Bindings are looked up by key or
 * scanned by requested source address. A scan either returns the first match or prunes every match
 * except one owner.
 */
package com.talnolio.javarebel;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.talnolio.liverebel.common.socket.AddressPair;
import com.talnolio.liverebel.common.socket.AddressPairCache;

/**
 * Maintains a mapping of server socket objects to their bindings and
 * of sockets to their address pairs.
 */
public class SocketRegistry {

  /**
   * Keys are compared with their own equals and hashCode. Iteration is guarded separately in
   * searchBindings.
   */
  private static final Map bindings = Collections.synchronizedMap(new HashMap()); // Object -> SocketBinding

  private static final AddressPairCache socketInfoStore = new AddressPairCache();

  public static SocketBinding getSocketInfo(Object key) {
    return (SocketBinding)bindings.get(key);
  }

  public static void putSocketInfo(Object key, SocketBinding binding) {
    bindings.put(key, binding);
  }

  public static SocketBinding findBindingByAddress(InetSocketAddress sourceAddress) {
    return searchBindings(sourceAddress, null, false);
  }

  public static void rebindAddress(InetSocketAddress sourceAddress, Object exceptObject) {
    searchBindings(sourceAddress, exceptObject, true);
  }

  // with remove set, drops bindings for the address whose key is not exceptKey
  private static SocketBinding searchBindings(InetSocketAddress sourceAddress, Object exceptKey, boolean remove) {
    // Iterating a synchronizedMap is not atomic, so the lock on the map itself is held for the
    // whole scan, including removals made through the iterator.
    synchronized(bindings) {
      for (Iterator iter = bindings.keySet().iterator(); iter.hasNext();) {
        Object obj = iter.next();
        SocketBinding binding = (SocketBinding)bindings.get(obj);
        // InetSocketAddress equality compares host address and port, so port 8080 on one interface
        // does not match port 8080 on another.
        if (binding.getSourceAddress().equals(sourceAddress)) {
          // With remove false, the first match is returned. With remove true, every match but
          // exceptKey's is removed.
          if (!remove) {
            return binding;
          } else if (obj != exceptKey) {
            iter.remove();
          }
        }
      }
      return null;
    }
  }

  public static void removeSocketInfo(Object key) {
    bindings.remove(key);
  }

  public static AddressPair getSocketDetails(Socket socket) {
    return socketInfoStore.attachSocket(socket);
  }

  public static AddressPair getChannelDetails(SocketChannel channel) {
    return socketInfoStore.attachChannel(channel);
  }

  public static AddressPair lookupSocketDetails(Object key) {
    return socketInfoStore.getPairFor(key);
  }

  /**
   * Returns and removes the pair in one step; the close hook relies on this.
   */
  public static AddressPair lookupClosedDetails(Object key) {
    return socketInfoStore.removePair(key);
  }
  
  public static void registerMapping(InetSocketAddress socketAddrOnDaemon, InetSocketAddress localAddr, InetSocketAddress remoteAddr) {
    socketInfoStore.registerAddresses(socketAddrOnDaemon, localAddr, remoteAddr);
  }

}
