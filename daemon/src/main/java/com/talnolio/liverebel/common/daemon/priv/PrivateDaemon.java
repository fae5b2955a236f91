package com.talnolio.liverebel.common.daemon.priv;

import java.net.InetSocketAddress;
import java.net.URI;

/**
 * Daemon API accessible to servers and agents on the same machine.
 * 
 */
public interface PrivateDaemon {

  /**
   * Tells the daemon the URI at which it can call back the agent's API.
   * 
   * @param apiURL
   * @throws Exception
   */
  public void callMeAt(URI apiURL) throws Exception;

  /**
   * Does nothing, but marks agent as alive.
   * 
   * @throws Exception
   */
  public void heartbeat() throws Exception;

  /**
   * Asks the daemon to restart the server.
   * 
   * @throws Exception
   */
  public void restartMe() throws Exception;

  /**
   * Tells the daemon that the server is ready, giving its name and version.
   * 
   * @param name
   * @param version
   * @throws Exception
   */
  public void serverReady(String name, String version) throws Exception;

  /**
   * Agent is booted and considers the server operational.
   * 
   * @throws Exception
   */
  public void setStateRunning() throws Exception;

  /**
   * Agent is prepared to shutdown.
   * 
   * @throws Exception
   */
  public void setStateStopping() throws Exception;

  /**
   * This is sent by agent if it has failed.
   * 
   * @param reason
   * @throws Exception
   */
  public void setStateFailed(String reason) throws Exception;

  /**
   * Binds a server socket to the given address. Returns the server socket ID, which can be used in
   * {@link PrivateDaemon#activateServerSocket(String, URI)} and {@link PrivateDaemon#closeServerSocket(String)}.
   * 
   * @param bindAddr
   * @param backlog
   * @param protocol
   * @return the server socket ID
   * @throws Exception
   */
  public String bindServerSocket(InetSocketAddress bindAddr, int backlog, String protocol) throws Exception;

  /**
   * Activates the server socket by connecting to specified URI.
   * 
   * @param socketId
   * @param connectionUri
   * @throws Exception
   */
  public void activateServerSocket(String socketId, URI connectionUri) throws Exception;

  /**
   * Closes the server socket with given ID.
   * 
   * @param socketId
   * @throws Exception
   */
  public void closeServerSocket(String socketId) throws Exception;

}
