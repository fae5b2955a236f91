/*
 * Holds the JSON keys for the three addresses, the accepted-socket request path and an ok string,
 * shared by the bean, client and exporter.
 */
package com.talnolio.liverebel.common.agent.priv.remote;

public interface RemotePrivateAgentConstants {

	public static final String OK = "ok";

	public static final String PARAM_SOCKET_ADDR_ON_DAEMON = "socketAddrOnDaemon";
	public static final String PARAM_LOCAL_ADDR = "localAddr";
	public static final String PARAM_REMOTE_ADDR = "remoteAddr";

	public static final String PATH_ACCEPTED_SOCKET = "/acceptedSocket";

}
