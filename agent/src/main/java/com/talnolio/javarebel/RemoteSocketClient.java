package com.talnolio.javarebel;

import com.talnolio.liverebel.common.daemon.priv.PrivateDaemon;
import com.talnolio.liverebel.common.daemon.priv.remote.RemotePrivateDaemonImpl;
import com.talnolio.liverebel.common.remote.BetterRemote;

import java.net.InetSocketAddress;
import java.net.URI;

/**
 * The daemon's private API (liverebel.daemon.url) as the socket hooks and the agent use it.
 */
public class RemoteSocketClient {

  private static PrivateDaemon daemon;

  /**
   * Null when the agent does not run under a daemon.
   */
  public static synchronized PrivateDaemon getDaemon() {
    if (daemon == null && AgentInfo.isEnabled()) {
      daemon = new RemotePrivateDaemonImpl(new BetterRemote("daemon", URI.create(AgentInfo.getDaemonUrl())));
    }
    return daemon;
  }

  /**
   * Opens the source address in the daemon and returns the daemon's id for it, or null when there
   * is no daemon.
   */
  public static String openRemoteSocket(InetSocketAddress sourceAddress, String protocol, int backlog) throws Exception {
    PrivateDaemon daemon = getDaemon();
    return daemon == null ? null : daemon.bindServerSocket(sourceAddress, backlog, protocol);
  }

  /**
   * Makes the daemon forward the connections it accepts on the socket to the given socket://
   * URI.
   */
  public static void bindSocket(String socketId, URI serverUri) throws Exception {
    getDaemon().activateServerSocket(socketId, serverUri);
  }

  public static void closeSocket(String socketId) throws Exception {
    getDaemon().closeServerSocket(socketId);
  }
}
