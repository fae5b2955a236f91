package com.talnolio.liverebel.common.daemon.pub;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.util.Collection;

/**
 * Controls an application server: its lifecycle, socket blocking and request routing. Every
 * operation may throw, so callers must handle a failed call.
 */
public interface PublicDaemon {
   // ==============
   // App server
   // =============

   public boolean isStarted();
   public void start() throws Exception;
   public String dumpThreads() throws Exception;
   public void stop() throws Exception;
   public void stop(long timeout) throws Exception;
   public void restart() throws Exception;
   public void restart(long timeout) throws Exception;
   public void kill() throws Exception;

   /**
    * Blocks new incoming HTTP sockets completely (i.e. the existing and
    * the new ones are allowed to stay but all the new ones will be
    * immediately closed).
    */
   public void blockNewSockets() throws Exception;

   // =================================
   // Blocking & Routing
   // ================================

   /**
    * Blocks all HTTP requests by closing all active socket connections as well as
    * rejecting all the incoming connections.
    */
   public void blockAllSockets() throws Exception;
   public void unblockSockets() throws Exception;
   public LrBlockingStatus getSocketBlockingStatus() throws Exception;
   /**
    * The accept and stop calls take the peer address, so each start must be paired with a stop
    * using the same address.
    */
   public URI startAcceptingRouting(InetAddress from) throws Exception;
   /**
    * Over the remote protocol, these two arguments are carried by StartRoutingBean. Its JSON field
    * names must stay in step with this signature.
    */
   public void startRouting(LrRoute[] mappings, URI newPrivateAgentUrl) throws Exception;
   public void forceStartRouting() throws Exception;
   public void stopAcceptingRouting(InetAddress from) throws Exception;
   public void stopRouting() throws Exception;
   public void forceStopRouting() throws Exception;
   public LrRoutingStatus getRoutingStatus() throws Exception;

   // ==============
   // Misc
   // ==============

   public Collection getAllLogFiles() throws Exception;
   public File getLogFile(String name) throws Exception;

}
