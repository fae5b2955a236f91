package com.talnolio.javarebel;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Keeps the set of source addresses whose server sockets are redirected.
 * A lookup also matches a wildcard address registered for the same port.
 */
public class SocketAddressFilter {
  
  private static final Logger log = LoggerFactory.getInstance().prefix("SocketAddressManager: ");

  /**
   * Plain static HashSet with no synchronization.
   */
  private static final Set addresses = new HashSet();
  
  public static void addAddress(String host, int port) {
    // Calls are ignored while the agent is disabled.
    if (!AgentInfo.isEnabled()) return;
    InetSocketAddress addr;
    // A null host registers the wildcard address for the port.
    if (host == null) addr = new InetSocketAddress(port); 
    else addr = new InetSocketAddress(host, port);
    
    addresses.add(addr);
    log.log("Added " + addr);
  }
  
  public static boolean containsAddress(InetSocketAddress sourceAddress) {
    boolean result = addresses.contains(sourceAddress) || addresses.contains(new InetSocketAddress(sourceAddress.getPort()));
    log.log("Contains " + sourceAddress + " -> " + result);
    return result;
  }
  
}
