/*
 * Wire names shared by the private daemon client and its payload beans: JSON parameter keys for
 * request bodies, and one HTTP path for each PrivateDaemon method. Both ends of a call read these
 * values, so changing one changes the request format for every class built against this interface.
 */
package com.talnolio.liverebel.common.daemon.priv.remote;

public interface RemotePrivateDaemonConstants {

  /**
   * Success reply body; AcceptedSocketHandler writes the same "ok" literal.
   */
  public static final String OK = "ok";

  public static final String PARAM_NAME = "name";
  public static final String PARAM_VERSION = "version";
  public static final String PARAM_REASON = "reason";
  public static final String PARAM_SOCKET_ID = "socketId";
  public static final String PARAM_BACKLOG = "backlog";
  public static final String PARAM_PROTOCOL = "protocol";
  public static final String PARAM_CONNECTION_URL = "connectionUrl";
  public static final String PARAM_API_URL = "apiUrl";

  /**
   * Each path is posted to by the RemotePrivateDaemonImpl method of the matching name.
   */
  public static final String PATH_CALL_ME_AT = "/callMeAt";
  public static final String PATH_HEARTBEAT = "/heartbeat";
  public static final String PATH_RESTART_ME = "/restartMe";
  public static final String PATH_SERVER_READY = "/serverReady";
  public static final String PATH_SET_STATE_RUNNING = "/setStateRunning";
  public static final String PATH_SET_STATE_STOPPING = "/setStateStopping";
  public static final String PATH_SET_STATE_FAILED = "/setStateFailed";
  public static final String PATH_BIND_SERVER_SOCKET = "/bindServerSocket";
  public static final String PATH_ACTIVATE_SERVER_SOCKET = "/activateServerSocket";
  public static final String PATH_CLOSE_SERVER_SOCKET = "/closeServerSocket";

}
