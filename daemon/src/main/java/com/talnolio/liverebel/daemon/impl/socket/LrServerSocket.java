/*
 * Accepts TCP connections on one server socket using a daemon acceptor thread. Each accepted
 * socket is wrapped in an LrAcceptedSocket that shares this instance's protocol and session store,
 * and is tracked in a synchronized list. Blocking and unblocking set a flag that decides whether
 * new sockets start blocked, then walk the list to change the sockets already there. When blocked
 * and the last socket still waiting on active connections closes, the block-status listener is
 * notified. Routing changes go to the session store, but only from the routing states each method
 * allows. A timer drives session expiry and, when trace logging is on, a stats dump; close cancels
 * both, interrupts the acceptor and closes the server socket.
 */
package com.talnolio.liverebel.daemon.impl.socket;

import com.talnolio.liverebel.common.daemon.pub.LrRoutingStatus;
import com.talnolio.liverebel.common.socket.AcceptedSocketInfo;
import com.talnolio.liverebel.daemon.impl.connection.LrCombinedConnection;
import com.talnolio.liverebel.daemon.impl.protocol.LrProtocol;
import com.talnolio.liverebel.daemon.impl.session.LrRoutingStatusChangeListener;
import com.talnolio.liverebel.daemon.impl.session.LrSessionExpireTask;
import com.talnolio.liverebel.daemon.impl.session.LrSessionStore;
import com.talnolio.liverebel.daemon.impl.util.SocketUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LrServerSocket implements Runnable {
  private final Logger log;
  private final ServerSocket ss;
  private final LrProtocol protocol;
  private final LrSessionStore sessionStore;
  /**
   * Holds LrAcceptedSocket instances. Single calls are synchronized by the wrapper, but iteration
   * must hold the list's own lock, as block, unblock and getNumberOfAliveSockets do.
   */
  private final List acceptedSockets = Collections.synchronizedList(new LinkedList());
  /**
   * Volatile because the acceptor thread reads it in handleNewAcceptedSocket while block and
   * markUnblocked write it from other threads.
   */
  private volatile boolean isBlocked;

  /**
   * Volatile because start may swap in a new Thread while close and runOneCycle read it from other
   * threads.
   */
  private volatile Thread acceptorThread;

  private LrSessionExpireTask sessionExpireTask;
  private final TimerTask statsLoggingTask;

  private final LrServerSocketBlockStatusChangeListener blockStatusChangeListener;
  
  private final LrDaemonAcceptedSocketManager acceptedSocketManager;
  private final LrServerSocketManager serverSocketManager;

  /**
   * The acceptor thread is only created here and does not run until start is called. Session
   * expiration is scheduled on the timer right away.
   */
  public LrServerSocket(LrServerSocketManager socketManager, ServerSocket ss, Timer timer, LrRoutingStatusChangeListener statusListener,
      LrServerSocketBlockStatusChangeListener blockStatusChangeListener, LrDaemonAcceptedSocketManager acceptedSocketManager, LrProtocol protocol,
      boolean isBlocked)
          throws IOException {

    this.serverSocketManager = socketManager;
    this.ss = ss;
    this.acceptedSocketManager = acceptedSocketManager;
    this.protocol = protocol;
    this.isBlocked = isBlocked;
    this.sessionStore = new LrSessionStore(statusListener);
    this.blockStatusChangeListener = blockStatusChangeListener;

    // For port 8080 the suffix is "#port8080", giving a logger named after the class plus that
    // suffix and a thread named "server-socket#port8080".
    String nameSuffix = new StringBuffer().append("#port").append(ss.getLocalPort()).toString();
    this.log = LoggerFactory.getLogger(new StringBuffer().append(getClass().getName()).append(nameSuffix).toString());
    this.acceptorThread = new Thread(this, new StringBuffer().append("server-socket").append(nameSuffix).toString());
    acceptorThread.setDaemon(true);

    this.sessionExpireTask = LrSessionExpireTask.setupSessionExpiration(timer, sessionStore);

    // Trace level is checked only once, at construction; enabling trace later never schedules the
    // stats task.
    if (log.isTraceEnabled()) {
      this.statsLoggingTask = new TimerTask() {
        public void run() {
          log.trace("isBlocked={}, isConnectionInvalid={}, numOfSockets={}, routingStatus={}, conn={}, origConn={}, routedConn={}, totalAcceptedSockets={}",
              new Object[] {
              String.valueOf(LrServerSocket.this.isBlocked),
              String.valueOf(sessionStore.isConnectionInvalid()),
              String.valueOf(acceptedSockets.size()),
              sessionStore.getRoutingStatus(),
              sessionStore.getConnection(),
              sessionStore.getOriginalConnection(),
              sessionStore.getRoutedConnection(),
              String.valueOf(serverSocketManager.getAcceptedSocketsConnected())
            });
        }};
      // The first dump runs after 10 seconds, then every 10 seconds.
      timer.schedule(statsLoggingTask, 10 * 1000, 10 * 1000);
    }
    else {
      this.statsLoggingTask = null;
    }
  }

  public synchronized void start() {
    // A thread that has finished cannot be started again, so a new one takes its place; a running
    // one is left alone.
    if (acceptorThread.getState() == Thread.State.TERMINATED) {
      acceptorThread = new Thread(this, acceptorThread.getName());
      acceptorThread.setDaemon(true);
    }
    if (!acceptorThread.isAlive()) {
      acceptorThread.start();
      log.trace("server socket acceptor thread started");
    }
  }

  public void run() {
    while (runOneCycle()) {
    }
  }

  // @return should continue running
  public boolean runOneCycle() {
    try {
      if (acceptorThread.isInterrupted() || !serverSocketManager.hasFreeAcceptedSocketsSlots()) {
        log.trace("Failed to accept the socket, isInterrupted {}, hasFreeSocketSlots {}",
            Boolean.valueOf(acceptorThread.isInterrupted()), Boolean.valueOf(serverSocketManager.hasFreeAcceptedSocketsSlots()));
        return false;
      }
      Socket socket = ss.accept();
      handleNewAcceptedSocket(socket);
      return true;
    }
    catch (ClosedByInterruptException e) {
      log.trace("we were interrupted by ClosedByInterruptException");
      return false;
    }
    catch (SocketException e) {
      // A SocketException that is not a closed-socket error falls through and keeps the loop
      // going. SocketException is caught before IOException, so the interrupt check below never
      // applies to it.
      if (SocketUtil.isSocketClosedError(e)) {
        return false;
      }
    }
    catch (IOException e) {
      if (acceptorThread.isInterrupted()) {
        log.trace("we were interrupted by IOException");
        return false;
      }
      log.trace("error while trying to accept from server socket", e);
    }

    // Transient accept failures end up here; the accept loop keeps running.
    return true;
  }

  /**
   * Returns null if setup fails. Sockets accepted while this server socket is blocked, or while
   * the session store marks the connection invalid, start out blocked.
   */
  private LrAcceptedSocket handleNewAcceptedSocket(Socket socket) {
    LrAcceptedSocket acceptedSocket = null;
    try {

      // If registration throws, acceptedSocket is still null, so only the raw socket gets closed.
      AcceptedSocketInfo asi = acceptedSocketManager.registerAcceptedSocket(socket);

      String msg;
      if (isBlocked || this.sessionStore.isConnectionInvalid()) {
        msg = "accepted blocked";
        acceptedSocket = new LrAcceptedSocket(this, socket, protocol, asi, sessionStore, true);
      }
      else {
        msg = "accepted";
        acceptedSocket = new LrAcceptedSocket(this, socket, protocol, asi, sessionStore, false);
      }
      // The socket is listed before the shared counter is raised, so a later closedAcceptedSocket
      // finds it in the list and can lower the counter again.
      acceptedSockets.add(acceptedSocket);
      serverSocketManager.increaseAcceptedSockets();
      acceptedSocket.reader.log.trace(msg);
      log.trace("{}, now we have {} sockets", msg, new Integer(acceptedSockets.size()));

    }
    catch (SocketException e) {
      if (!SocketUtil.isSocketClosedError(e)) {
        log.trace("error while trying to set up connection", e);
      }
      closeAcceptedSocket(socket, acceptedSocket);
    }
    catch (Exception e) {
      log.trace("error while trying to set up connection", e);
      closeAcceptedSocket(socket, acceptedSocket);
    }
    return acceptedSocket;
  }

  /**
   * Closes the wrapper first, then the raw socket if it is still open; errors from the raw close
   * are only logged.
   */
  private void closeAcceptedSocket(Socket socket, LrAcceptedSocket acceptedSocket) {
    if (acceptedSocket != null) {
      acceptedSocket.close();
    }
    try {
      if (socket != null && !socket.isClosed()) {
        socket.close();
      }
    }
    catch (Exception e) {
      log.trace("error while closing socket", e);
    }
  }

  public boolean isBlocked() {
    return isBlocked;
  }

  /**
   * The flag is set before the walk so that sockets accepted meanwhile start blocked. Each socket
   * either has its active connections closed, is newly marked blocked, or is left as already
   * blocked. The result is true only when none was newly marked: with one waiting socket and two
   * already blocked it returns true, but if one socket had been unblocked it returns false.
   */
  public boolean block() {
    this.isBlocked = true;
    int numOfSockets = 0;
    int numOfClosedSockets = 0;
    int numOfBlockedSockets = 0;
    synchronized (acceptedSockets) {
      for (Iterator iter = acceptedSockets.iterator(); iter.hasNext();) {
        LrAcceptedSocket s = (LrAcceptedSocket) iter.next();
        if (s.isWaitingForActiveConnectionsToBeClosed()) {
          int numOfClosedConnections = s.closeActiveConnections();
          numOfClosedSockets++;
          log.trace("closed {} active connections on socket: {} ", String.valueOf(numOfClosedConnections), s);
        }
        else if (!s.isBlocked) {
          s.isBlocked = true;
          numOfBlockedSockets++;
          log.trace("marked socket as blocked: {} ", s);
        }
        else {
          log.trace("socket is waiting for unblock: {} ", s);
        }
        numOfSockets++;
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("closed {} and blocked {} sockets (of {})", new String[] {
          String.valueOf(numOfClosedSockets), String.valueOf(numOfBlockedSockets), String.valueOf(numOfSockets)});
    }
    return (numOfBlockedSockets == 0);
  }

  /**
   * Counts only sockets still waiting for their active connections to close. closedAcceptedSocket
   * treats zero as the point where a block has finished.
   */
  public int getNumberOfAliveSockets() {
    int numOfAliveSockets = 0;
    synchronized (acceptedSockets) {
      for (Iterator iter = acceptedSockets.iterator(); iter.hasNext();) {
        LrAcceptedSocket s = (LrAcceptedSocket) iter.next();
        if (s.isWaitingForActiveConnectionsToBeClosed()) {
          numOfAliveSockets++;
        }
      }
    }
    return numOfAliveSockets;
  }

  public synchronized void markConnectionUriAsInvalid() {
    this.sessionStore.markConnectionAsInvalid();
  }

  /**
   * Calls from any other routing status are silently ignored.
   */
  public void startRouting(LrCombinedConnection newConnection) {
    LrRoutingStatus routingStatus = sessionStore.getRoutingStatus();
    if (routingStatus == LrRoutingStatus.NO_ROUTING || routingStatus == LrRoutingStatus.RECLAIMING) {
      sessionStore.startSessionDrain(newConnection);
      log.info("started routing to {}", newConnection);
    }
  }

  public LrRoutingStatus getRoutingStatus() {
    return sessionStore.getRoutingStatus();
  }

  /**
   * Acts only while DRAINING, moving the remaining sessions at once to the routed target.
   */
  public void forceToRoutingStatus() {
    if (sessionStore.getRoutingStatus() == LrRoutingStatus.DRAINING) {
      int count = sessionStore.forceRouting();
      log.info("forced {} remaining sessions to routed target server", String.valueOf(count));
    }
  }

  /**
   * Acts only while RECLAIMING, returning the remaining sessions at once to the original target.
   */
  public void forceToNoRoutingStatus() {
    if (sessionStore.getRoutingStatus() == LrRoutingStatus.RECLAIMING) {
      int count = sessionStore.forceNoRouting();
      log.info("forced {} remaining sessions to original target server", String.valueOf(count));
    }
  }

  /**
   * Both connections are read before startSessionReclaim so the log line shows the pair that was
   * in effect.
   */
  public void stopRouting() {
    LrRoutingStatus routingStatus = sessionStore.getRoutingStatus();
    if (routingStatus == LrRoutingStatus.ROUTING || routingStatus == LrRoutingStatus.DRAINING) {
      LrCombinedConnection originalConn = sessionStore.getOriginalConnection();
      LrCombinedConnection routedConn = sessionStore.getRoutedConnection();
      sessionStore.startSessionReclaim();
      log.info("stopped {} to {}, restored connection to {}", new Object[] {routingStatus, routedConn, originalConn});
    }
  }

  /**
   * Sets the original connection.
   */
  synchronized public void setOriginalConnection(LrCombinedConnection originalConnection) {
    this.sessionStore.setOriginalConnection(originalConnection);
  }

  /**
   * Replaces the original connection only when one exists and has no private agent URI yet, so
   * later URIs do not override the first.
   */
  synchronized public void setPrivateAgentUri(URI newUri) {
    LrCombinedConnection conn = sessionStore.getOriginalConnection();
    if (conn != null && !conn.hasPrivateAgentUri()) {
      sessionStore.setOriginalConnection(conn.newPrivateAgentUri(newUri));
    }
  }

  /**
   * Only clears the flag. unblock returns early while the flag is set, so markUnblocked must be
   * called before unblock.
   */
  synchronized public void markUnblocked() {
    isBlocked = false;
  }

  /**
   * Does nothing while blocked or while the session store marks the connection invalid; otherwise
   * unblocks every listed socket whose isBlocked field is set.
   */
  public void unblock() {
    if (isBlocked || this.sessionStore.isConnectionInvalid()) {
      return;
    }
    int numOfSockets = 0;
    int numOfUnblockedSockets = 0;
    synchronized (acceptedSockets) {
      for (Iterator iter = acceptedSockets.iterator(); iter.hasNext();) {
        LrAcceptedSocket s = (LrAcceptedSocket) iter.next();
        if (s.isBlocked) {
          s.unblock();
          numOfUnblockedSockets++;
        }
        numOfSockets++;
      }
    }
    log.debug("unblocked {} sockets (total sockets: {})", new Integer(numOfUnblockedSockets), new Integer(numOfSockets));
  }

  /**
   * remove returns false for a socket that is not listed, so a repeated close lowers the shared
   * counter only once.
   */
  public void closedAcceptedSocket(LrAcceptedSocket socket) {
    if (acceptedSockets.remove(socket)) {
      serverSocketManager.decreaseAcceptedSockets();
      if (isBlocked && getNumberOfAliveSockets() == 0) {
        log.debug("all alive sockets have been closed");
        blockStatusChangeListener.blockRequestsComplete(this);
      }
    }
  }

  /**
   * Interrupting the thread alone would not end a pending accept; closing the server socket makes
   * accept throw, and runOneCycle then returns false.
   */
  public void close() {
    if (statsLoggingTask != null) {
      statsLoggingTask.cancel();
    }
    sessionExpireTask.cancel();
    acceptorThread.interrupt();
    try {
      ss.close();
    }
    catch (IOException e) {
      log.trace("error while closing server socket", e);
    }
  }

  /**
   * Returns a copy so callers can iterate without holding the list lock.
   */
  List getAcceptedSockets() {
    return new ArrayList(acceptedSockets);
  }

  /** @return first accepted socket */
  LrAcceptedSocket getFirstAcceptedSocket() {
    if (acceptedSockets.size() > 0) {
      return (LrAcceptedSocket) acceptedSockets.get(0);
    }
    else {
      return null;
    }
  }

  public LrProtocol getProtocol() {
    return protocol;
  }

  public int getLocalPort() {
    return ss.getLocalPort();
  }

  public InetAddress getInetAddress() {
    return ss.getInetAddress();
  }

  public String toString() {
    return ss.toString();
  }
}
