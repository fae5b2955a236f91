/*
 * Implements PublicDaemon by handing each call to one collaborator. Process lifecycle calls go to
 * the ProcessHandler and thread dumps to the ThreadDumpReader. Socket blocking and routing calls
 * go to the LrServerSocketManager, and log file lookups to the DaemonLogFileList. The class keeps
 * no state beyond these final references, so its threading and error behaviour are those of the
 * collaborators. Only the restart methods add sequencing, and startAcceptingRouting also returns
 * the local API URL.
 */
package com.talnolio.liverebel.daemon.impl.pub;

import com.talnolio.liverebel.common.daemon.pub.LrBlockingStatus;
import com.talnolio.liverebel.common.daemon.pub.LrRoute;
import com.talnolio.liverebel.common.daemon.pub.LrRoutingStatus;
import com.talnolio.liverebel.common.daemon.pub.PublicDaemon;
import com.talnolio.liverebel.daemon.impl.log.DaemonLogFileList;
import com.talnolio.liverebel.daemon.impl.process.ProcessHandler;
import com.talnolio.liverebel.daemon.impl.process.ThreadDumpReader;
import com.talnolio.liverebel.daemon.impl.socket.LrServerSocketManager;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.util.Collection;

public class LocalPublicDaemon implements PublicDaemon {
  private final ProcessHandler handler;
  private final LrServerSocketManager serverSocketManager;
  private final ThreadDumpReader threadDumpReader;
  private final DaemonLogFileList logFiles;
  /**
   * Fixed at construction and returned unchanged by every startAcceptingRouting call, whatever
   * address is passed.
   */
  private final URI localApiUrl;

  public LocalPublicDaemon(
      ProcessHandler handler
      , LrServerSocketManager serverSocketManager
      , ThreadDumpReader threadDumpReader
      , DaemonLogFileList logFiles
      , URI localApiUrl
  ) {
    super();
    this.handler = handler;
    this.serverSocketManager = serverSocketManager;
    this.threadDumpReader = threadDumpReader;
    this.logFiles = logFiles;
    this.localApiUrl = localApiUrl;
  }

  public boolean isStarted() {
    return handler.isRunning();
  }

  public void start() throws Exception {
    handler.start();
  }

  public String dumpThreads() throws Exception {
    return threadDumpReader.dumpThreads();
  }

  public void stop() throws Exception {
    handler.stop();
  }

  public void stop(final long timeout) throws Exception {
    handler.stop(timeout);
  }

  /**
   * Stop runs first; if it throws, start is never attempted and the exception propagates to the
   * caller.
   */
  public void restart() throws Exception {
    stop();
    start();
  }

  /**
   * The timeout bounds only the stop step; start is called without one.
   */
  public void restart(final long timeout) throws Exception {
    stop(timeout);
    start();
  }

  public void kill() throws Exception {
    handler.kill();
  }

  public void blockNewSockets() {
    serverSocketManager.blockNewSockets();
  }

  public void blockAllSockets() {
    serverSocketManager.blockAllSockets();
  }

  public void unblockSockets() {
    serverSocketManager.unblockSockets();
  }

  public LrBlockingStatus getSocketBlockingStatus() throws Exception {
    return serverSocketManager.getBlockingStatus();
  }

  /**
   * The manager call comes first, so the URL is returned only if accepting routing did not throw.
   */
  public URI startAcceptingRouting(final InetAddress addr) throws Exception {
    serverSocketManager.startAcceptingRouting(addr);
    return localApiUrl;
  }

  public void startRouting(
      final LrRoute[] routes
      , final URI newPrivateAgentUrl
  ) throws Exception {
    serverSocketManager.startRouting(routes, newPrivateAgentUrl);
  }

  public void forceStartRouting() throws Exception {
    serverSocketManager.forceStartRouting();
  }

  public void stopAcceptingRouting(final InetAddress addr) throws Exception {
    serverSocketManager.stopAcceptingRouting(addr);
  }

  public void stopRouting() throws Exception {
    serverSocketManager.stopRouting();
  }

  public void forceStopRouting() throws Exception {
    serverSocketManager.forceStopRouting();
  }

  public LrRoutingStatus getRoutingStatus() throws Exception {
    return serverSocketManager.getRoutingStatus();
  }

  /**
   * Returns a raw Collection; DaemonWorker casts each element to DaemonLogFile, so other element
   * types would fail there.
   */
  public Collection getAllLogFiles() throws Exception {
    return logFiles.all();
  }

  /**
   * DaemonWorker treats a null result as an unknown id and reports it as a task conflict.
   */
  public File getLogFile(final String id) throws Exception {
    return logFiles.getFile(id);
  }

}
