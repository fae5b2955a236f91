/*
 * Shared JSON key names that StartRoutingBean uses both when writing routing arguments and when
 * reading them back from a parsed map.
 */
package com.talnolio.liverebel.common.daemon.pub.remote;

public interface RemotePublicDaemonConstants {
   
   public static final String PARAM_ROUTES = "routes";
   
   public static final String PARAM_HOST = "host";
   public static final String PARAM_PORT = "port";
   public static final String PARAM_IP = "ip";
   
   public static final String PARAM_SOURCE = "source";
   public static final String PARAM_TARGET = "target";
   
   public static final String PARAM_NEW_PRIVATE_AGENT_URL = "newPrivateAgentUrl";
   
}
