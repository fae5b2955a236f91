package com.talnolio.javarebel;

import java.net.InetSocketAddress;

/**
 * One server socket handed over to the daemon: the address the server asked for (source), the
 * address it is really bound on (server), and how far the hand-over went.
 */
public class SocketBinding {

  private static final int STAGE_NEW = 0;
  static final int STAGE_LOCALLY_BOUND = 2;
  static final int STAGE_REGISTERED = 4;

  private final InetSocketAddress sourceAddress;
  private final InetSocketAddress serverAddress;
  private final int backlog;
  private final String protocol;
  private volatile int stage = STAGE_NEW;
  private volatile String socketId;

  public SocketBinding(InetSocketAddress sourceAddress, InetSocketAddress serverAddress, int backlog, String protocol) {
    this.sourceAddress = sourceAddress;
    this.serverAddress = serverAddress;
    this.backlog = backlog;
    this.protocol = protocol;
  }

  public InetSocketAddress getSourceAddress() {
    return sourceAddress;
  }

  public InetSocketAddress getServerAddress() {
    return serverAddress;
  }

  /**
   * Below 2 the source address is not open in the daemon yet; below 4 the daemon does not forward
   * to the server address yet.
   */
  public int getStage() {
    return stage;
  }

  public void markLocallyBound() {
    stage = Math.max(stage, STAGE_LOCALLY_BOUND);
  }

  public void markRegistered() {
    stage = STAGE_REGISTERED;
  }

  public String getSocketId() {
    return socketId;
  }

  public void setSocketId(String socketId) {
    this.socketId = socketId;
  }

  /**
   * The protocol the daemon speaks on the source address, e.g. "http".
   */
  public String getProtocol() {
    return protocol;
  }

  /**
   * The backlog the server asked for, passed on to the daemon.
   */
  public int getBacklog() {
    return backlog;
  }

  public String toString() {
    return "SocketBinding[" + sourceAddress + " -> " + serverAddress + ", stage=" + stage + ", id=" + socketId + "]";
  }
}
