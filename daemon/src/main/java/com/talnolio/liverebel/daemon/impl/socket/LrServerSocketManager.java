/*
 * Keeps the daemon's listening sockets in a map keyed by bound address and drives their blocking
 * and routing as a group. bindServerSocket opens a socket, setAgentUri gives every socket the
 * private agent URI and starts it, and activateServerSocket attaches the target connection and
 * unblocks it. Blocking nests through blockCount, and blockRequestsComplete tells the
 * DaemonListener once no socket has live connections. startRouting sets DRAINING and stopRouting
 * sets RECLAIMING; routingStatusChanged adopts a status reported by the sockets only when every
 * socket agrees with it. Loops over the map hold its monitor and stop once close sets isClosed.
 */
package com.talnolio.liverebel.daemon.impl.socket;

import com.talnolio.liverebel.common.ZtClosable;
import com.talnolio.liverebel.common.agent.priv.PrivateAgentFactory;
import com.talnolio.liverebel.common.daemon.pub.LrBlockingStatus;
import com.talnolio.liverebel.common.daemon.pub.LrRoute;
import com.talnolio.liverebel.common.daemon.pub.LrRoutingStatus;
import com.talnolio.liverebel.daemon.impl.connection.LrCombinedConnection;
import com.talnolio.liverebel.daemon.impl.connection.LrServerConnectionFactory;
import com.talnolio.liverebel.daemon.impl.priv.PrivateAgentUriListener;
import com.talnolio.liverebel.daemon.impl.process.ProcessListener;
import com.talnolio.liverebel.daemon.impl.process.ProcessListenerAdapter;
import com.talnolio.liverebel.daemon.impl.protocol.LrProtocol;
import com.talnolio.liverebel.daemon.impl.protocol.LrProtocolMapper;
import com.talnolio.liverebel.daemon.impl.protocol.LrUnknownProtocol;
import com.talnolio.liverebel.daemon.impl.pub.DaemonListener;
import com.talnolio.liverebel.daemon.impl.session.LrRoutingStatusChangeListener;
import com.talnolio.liverebel.util.net.InetSocketAddressUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LrServerSocketManager extends ProcessListenerAdapter implements ProcessListener, LrRoutingStatusChangeListener, ZtClosable,
    PrivateAgentUriListener, LrServerSocketBlockStatusChangeListener {

  private final Logger log = LoggerFactory.getLogger(getClass());
  /**
   * Maps a socket id, the InetSocketAddress.toString() of the bound address, to its
   * LrServerSocket. Single calls are synchronized by the wrapper, but iteration and check-then-act
   * sequences must hold the map's own monitor, as the loops in this class do.
   */
  private final Map sockets = Collections.synchronizedMap(new HashMap(100));
  private final Timer timer;
  private DaemonListener daemonListener;
  private final LrServerConnectionFactory connectionFactory;
  private final LrProtocolMapper protocolMapper;
  /**
   * Private agent URI given to new or started sockets; it is null until setAgentUri and is cleared
   * again by markConnectionUrisAsInvalid. While routing, it points at the routing target.
   */
  private volatile URI agentUri;
  /**
   * Holds the agent URI that was in use before startRouting replaced agentUri, so that stopRouting
   * can restore it; it is null when not routing.
   */
  private volatile URI originalAgentUri;
  private PrivateAgentFactory agentFactory;
  /**
   * True between beforeStop and the next beforeStart; in that window closeServerSocket ignores
   * requests, so the sockets outlive a restart of the target server.
   */
  private volatile boolean targetServerIsRestarting = false;

  /** guards blockCount */
  private final Object blockLock = new Object();
  /**
   * Number of blockNewSockets calls not yet matched by unblockSockets; it is changed only under
   * blockLock.
   */
  private volatile int blockCount = 0;
  /**
   * Read only by decBlockCounter on underflow: logged one entry at a time when debug is enabled,
   * otherwise cleared.
   */
  private List stacktraces = Collections.synchronizedList(new LinkedList());
  private volatile boolean isClosed = false;

  private volatile LrRoutingStatus routingStatus = LrRoutingStatus.NO_ROUTING;
  /**
   * bindServerSocket reads this so that a socket opened while BLOCKED or TRYING_TO_BLOCK starts
   * out blocked like the others.
   */
  private volatile LrBlockingStatus blockingStatus = LrBlockingStatus.UNBLOCKED;
  private static int maxAcceptedSockets = 1024;
  /**
   * Counter guarded by acceptedSocketsLock; increments are not bounded here, and only
   * hasFreeAcceptedSocketsSlots compares it with maxAcceptedSockets.
   */
  private int acceptedSockets = 0;
  private final Object acceptedSocketsLock = new Object();

  /**
   * One instance is shared by every LrServerSocket created here; it records peer daemon addresses
   * and the addresses of accepted connections.
   */
  private final LrDaemonAcceptedSocketManager acceptedSocketManager = new LrDaemonAcceptedSocketManager();

  /**
   * The DaemonListener and the agent URI are supplied later, through setDaemonListener and
   * setAgentUri.
   */
  public LrServerSocketManager(Timer timer,
                               LrServerConnectionFactory connectionFactory,
                               PrivateAgentFactory agentFactory,
                               LrProtocolMapper protocolMapper) {
    this.timer = timer;
    this.connectionFactory = connectionFactory;
    this.agentFactory = agentFactory;
    this.protocolMapper = protocolMapper;
  }

  /**
   * Every increase needs a matching decreaseAcceptedSockets, or the free-slot check drifts.
   */
  public void increaseAcceptedSockets() {
    synchronized (acceptedSocketsLock) {
      acceptedSockets++;
    }
  }

  public void decreaseAcceptedSockets() {
    synchronized (acceptedSocketsLock) {
      acceptedSockets--;
    }
  }

  /**
   * With the limit of 1024, a count of 1023 returns true and a count of 1024 returns false.
   */
  public boolean hasFreeAcceptedSocketsSlots() {
    synchronized (acceptedSocketsLock) {
      return acceptedSockets < maxAcceptedSockets;
    }
  }

  public int getAcceptedSocketsConnected() {
    synchronized (acceptedSocketsLock) {
      return acceptedSockets;
    }
  }

  public String bindServerSocket(InetSocketAddress addr, int backlog, String protocol) throws IOException {
    String socketId = addr.toString();
    // Under the lock that unblockSockets holds, so a socket is either unblocked by its loop or
    // reads the status it leaves.
    synchronized (sockets) {
      LrServerSocket ss = (LrServerSocket)sockets.get(socketId);
      if (ss == null) {
        LrProtocol protocolImpl = protocolMapper.getProtocol(protocol);
        if (protocolImpl == null) {
          log.error("unknown protocol, session management disabled: {}", protocol);
          // Falls back to a protocol object instead of failing the bind, so the port is still
          // served.
          protocolImpl = LrUnknownProtocol.INSTANCE;
        }
        ss = new LrServerSocket(this, new ServerSocket(addr.getPort(), backlog, addr.getAddress()),
                                timer, this, this, acceptedSocketManager, protocolImpl, (blockingStatus != LrBlockingStatus.UNBLOCKED));
        // Without an agent URI the socket is registered but not started; setAgentUri starts it
        // later through startAccepting.
        if (agentUri != null) {
          ss.start();
        }
        sockets.put(socketId, ss);
        log.debug("opened {} ServerSocket: {}", protocol, socketId);
      } else {
        log.debug("ServerSocket was already open: {}", socketId);
      }
    }
    return socketId;
  }

  /**
   * Looks the socket up without the map monitor, attaches a connection to connectionUri and
   * unblocks the socket. The daemon listener is notified even when the id is unknown.
   */
  public void activateServerSocket(String socketId, URI connectionUri) throws IOException {
    LrServerSocket ss = (LrServerSocket)sockets.get(socketId);
    if (ss != null) {
      LrCombinedConnection originalConnection = makeOriginalConnection(connectionUri);
      ss.setOriginalConnection(originalConnection);
      ss.unblock();
      log.debug("activated ServerSocket: {} -> {} ({})", new Object[] {socketId, originalConnection, routingStatus});
    } else {
      log.warn("trying to activate a non-existent socket: {}", socketId);
    }
    if (daemonListener != null) {
      daemonListener.onDaemonUpdate();
    }
  }

  /**
   * While routing, agentUri already names the new private agent, so the socket's own connection
   * uses originalAgentUri, the agent that was in place before startRouting.
   */
  private LrCombinedConnection makeOriginalConnection(URI connectionUri) {
    if (getRoutingStatus() == LrRoutingStatus.NO_ROUTING) {
      return new LrCombinedConnection(connectionUri, agentUri, connectionFactory, agentFactory);
    } else {
      return new LrCombinedConnection(connectionUri, originalAgentUri, connectionFactory, agentFactory);
    }
  }

  /**
   * The socket is removed from the map before it is closed, so no other loop sees a closing
   * socket; an unknown id only logs a warning, but the listener is still notified.
   */
  public void closeServerSocket(String socketId) throws IOException {
    if (targetServerIsRestarting) {
      log.trace("ignoring request to close ServerSocket: {}", socketId);
      return;
    }
    LrServerSocket ss = (LrServerSocket)sockets.remove(socketId);
    if (ss != null) {
      ss.close();
      log.debug("closed ServerSocket: {}", socketId);
    } else {
      log.warn("trying to close a socket that is already closed: {}", socketId);
    }
    if (daemonListener != null) {
      daemonListener.onDaemonUpdate();
    }
  }

  /**
   * Returns the live synchronized map, not a copy; a caller that iterates over it must synchronize
   * on the map.
   */
  public Map getServerSockets() {
    return sockets;
  }

  /**
   * Stops accepting new connections, but keeps any existing connections open
   *
   */
  public void blockNewSockets() {
    log.debug("block new sockets");
    // incBlockCounter returns the count before the increment, so only the first blocker acts: with
    // two calls, the first sees 0 and blocks, the second sees 1 and returns.
    int counter = incBlockCounter();
    if (counter != 0) {
      log.debug("already blocked by {} others, not blocking again", new Integer(counter));
      return;
    }
    // The counter has already been raised at this point, so a closed manager still needs a
    // matching unblockSockets.
    if (isClosed) { return; }
    // Stays TRYING_TO_BLOCK until blockRequestsComplete finds that no socket has live connections
    // and sets BLOCKED.
    blockingStatus = LrBlockingStatus.TRYING_TO_BLOCK;

    synchronized (sockets) {
      Iterator iter = sockets.keySet().iterator();
      while (!isClosed && iter.hasNext()) {
        String socketId = (String)iter.next();
        LrServerSocket ss = (LrServerSocket)sockets.get(socketId);
        // ss.block() -> true means that there are no outstanding requests, so we can mark this socket as blocked
        if (ss.block()) {
          // Each socket that blocks at once triggers a check across all the sockets; sockets that
          // still have requests leave the status at TRYING_TO_BLOCK.
          blockRequestsComplete(ss);
        }
      }
    }
  }

  /**
   * Stops accepting new connections, and also closes any existing connections
   *
   */
  public void blockAllSockets() {
    // Unlike blockNewSockets, this does not touch blockCount, so it needs no matching unblock; it
    // does nothing when the status is already BLOCKED.
    if (isClosed) { return; }
    log.debug("block all sockets");

    if (blockingStatus != LrBlockingStatus.BLOCKED) {

      // Set before the loop, so bindServerSocket creates any new socket blocked even while this
      // loop is still running.
      blockingStatus = LrBlockingStatus.BLOCKED;

      synchronized (sockets) {
        Iterator iter = sockets.keySet().iterator();
        while (!isClosed && iter.hasNext()) {
          String socketId = (String)iter.next();
          LrServerSocket ss = (LrServerSocket)sockets.get(socketId);
          // if block() returns false, then one iteration is not enough to close the connection,
          // so we make one more try right away
          boolean needsBlocking = !ss.block();
          if (needsBlocking) {
            needsBlocking = !ss.block();
          }
          if (needsBlocking) {
            log.warn("we called block twice, but there are still some sockets that need closing?!");
          } else {
            // blockRequestsComplete runs once per socket, so the listener can be told more than
            // once in a single call.
            blockRequestsComplete(ss);
          }
        }
      }
    }
  }

  /**
   * Unblocks all sockets once the block counter goes down to zero;
   * while other blockers remain, the call only decreases the counter.
   */
  public void unblockSockets() {
	    log.debug("unblock sockets");
	    // decBlockCounter returns the count after the decrement: after two blocks, the first
	    // unblock leaves 1 and returns, and the second reaches 0 and unblocks. An extra call at 0
	    // is reset to 0 and still unblocks.
	    int counter = decBlockCounter();
	    if (counter != 0) {
	      log.debug("still blocked by {} others, not unblocking yet", new Integer(counter));
	      return;
	    }
	    if (isClosed) { return; }
	    synchronized (sockets) {
	      Iterator iter = sockets.keySet().iterator();
	      while (!isClosed && iter.hasNext()) {
	        String socketId = (String)iter.next();
	        LrServerSocket ss = (LrServerSocket)sockets.get(socketId);
	        ss.markUnblocked();
	        ss.unblock();
	      }
	      blockingStatus = LrBlockingStatus.UNBLOCKED;
	    }
	  }

  public void startAcceptingRouting(InetAddress addr) {
    if (isClosed) { return; }
    acceptedSocketManager.addPeerDaemonAddress(addr);
  }

  /**
   * Records which daemon socket a connection came in on, together with both of its endpoint
   * addresses; this does nothing after close.
   */
  public void acceptedSocket(InetSocketAddress socketAddrOnDaemon, InetSocketAddress localAddr, InetSocketAddress remoteAddr) throws Exception {
    if (isClosed) { return; }
    acceptedSocketManager.putAcceptedSocketInfo(socketAddrOnDaemon, localAddr, remoteAddr);
  }

  public void stopAcceptingRouting(InetAddress addr) {
    if (isClosed) { return; }
    acceptedSocketManager.removePeerDaemonAddress(addr);
  }

  public void startRouting(LrRoute[] routes, URI newPrivateAgentUrl) {
    // The status and agent URI change before the routes are checked, so if a source is not found
    // the IllegalArgumentException leaves DRAINING set, agentUri swapped and the earlier routes
    // already started.
    routingStatus = LrRoutingStatus.DRAINING;

    originalAgentUri = agentUri;
    agentUri = newPrivateAgentUrl;

    for (int i = 0; i < routes.length; i++) {
      InetSocketAddress source = routes[i].getSource();
      InetSocketAddress target = routes[i].getTarget();

      if (isClosed) { return; }

      LrServerSocket ss = findSocketForRouting(source);
      if (ss != null) {
        // The target address becomes a URI with the scheme of the socket's protocol, paired with
        // the new private agent.
        LrCombinedConnection conn = new LrCombinedConnection(
                                                             InetSocketAddressUtil.toUri(ss.getProtocol().getScheme(), target),
                                                             newPrivateAgentUrl, connectionFactory, agentFactory);

        ss.startRouting(conn);
      } else {
        throw new IllegalArgumentException("local socket '" + source + "' not found");
      }
    }
  }

  /**
   * Forces only the sockets; the manager's routingStatus is not changed.
   */
  public void forceStartRouting() throws Exception {
    forceAllSocketsToStatus(LrRoutingStatus.ROUTING);
  }

  public void forceStopRouting() throws Exception {
    forceAllSocketsToStatus(LrRoutingStatus.NO_ROUTING);
  }

  private LrServerSocket findSocketForRouting(InetSocketAddress source) {
    String socketId = source.toString();
    LrServerSocket ss = (LrServerSocket)sockets.get(socketId); // canonical match

    // substring keeps the slash, which matches the "/ip:port" form of an address that has no host
    // name.
    int slashPos = socketId.indexOf('/');
    if (ss == null && slashPos > -1) {
      ss = lookupServerSocket(socketId.substring(slashPos), socketId);
    }
    if (ss == null) {
      ss = lookupServerSocket("0.0.0.0/0.0.0.0", source.getPort(), socketId);
    }
    if (ss == null) {
      ss = lookupServerSocket("/0.0.0.0", source.getPort(), socketId);
    }

    if (ss == null) {
      ss = lookupServerSocket("0:0:0:0:0:0:0:0/0:0:0:0:0:0:0:0", source.getPort(), socketId);
    }
    if (ss == null) {
      ss = lookupServerSocket("/0:0:0:0:0:0:0:0", source.getPort(), socketId);
    }

    if (ss == null) {
      if (isClosed) { return null; }

      // match by port number, but only if there is a unique match!
      synchronized (sockets) {
        Iterator iter = sockets.keySet().iterator();
        while (!isClosed && iter.hasNext()) {
          String key = (String)iter.next();
          if (key.endsWith(":" + source.getPort())) {
            LrServerSocket socket = (LrServerSocket)sockets.get(key);
            if (ss == null) {
              ss = socket;
            } else {
              log.warn("could not match by port number, as there are two sockets with same port number: {} and {}", ss, socket);
              ss = null;
              break;
            }
          }
        }
      }
    }

    return ss;
  }

  private LrServerSocket lookupServerSocket(String host, int port, String socketId) {
    return lookupServerSocket(makeSocketId(host, port), socketId);
  }

  private static String makeSocketId(String host, int port) {
    return host + ":" + port;
  }

  /**
   * @param newSocketId same as socketId but has a bind-address (host) guessed
   * @return found socket
   */
  private LrServerSocket lookupServerSocket(String newSocketId, String socketId) {
    log.debug("exact match for socket '{}' not found, trying '{}'", socketId, newSocketId);
    return (LrServerSocket)sockets.get(newSocketId);
  }

  public LrBlockingStatus getBlockingStatus() {
    return blockingStatus;
  }

  /**
   * check if all sockets are blocked: we assume that we accept nothing and have nothing open, if all sockets are
   * in a blocked status.
   * @return are blocked all sockets?
   */
  private boolean allSocketsAreBlocked() {
    if (isClosed) { return true; }
    synchronized (sockets) {
      int numOfSockets = 0;
      int numOfAliveSockets = 0;
      Iterator iter = sockets.keySet().iterator();
      while (!isClosed && iter.hasNext()) {
        numOfSockets++;
        String socketId = (String)iter.next();
        LrServerSocket ss = (LrServerSocket)sockets.get(socketId);
        if (ss.getNumberOfAliveSockets() > 0) {
          numOfAliveSockets++;
        }
      }
      log.trace("numOfSockets={}, numOfAliveSockets={}", String.valueOf(numOfSockets), String.valueOf(numOfAliveSockets));
      return numOfAliveSockets == 0;
    }
  }

  /**
   * check if all sockets blocked: update flag, notify listeners if true
   */
  public void blockRequestsComplete(LrServerSocket ss) {
    if (allSocketsAreBlocked()) {
      log.trace("all sockets have been blocked");
      blockingStatus = LrBlockingStatus.BLOCKED;
      daemonListener.blockRequestsComplete();
    } else {
      log.trace("all sockets have not yet been blocked");
    }
  }

  public void stopRouting() throws Exception {
    // RECLAIMING is set even on a closed manager. The agent URI is restored only once; a second
    // call keeps the current agentUri, because originalAgentUri is then null.
    routingStatus = LrRoutingStatus.RECLAIMING;
    if (isClosed) { return; }

    if (originalAgentUri != null) {
      agentUri = originalAgentUri;
      originalAgentUri = null;
    }

    synchronized (sockets) {
      Iterator iter = sockets.keySet().iterator();
      while (!isClosed && iter.hasNext()) {
        String socketId = (String)iter.next();
        LrServerSocket ss = (LrServerSocket)sockets.get(socketId);
        ss.stopRouting();
      }
    }
  }

  public LrRoutingStatus getRoutingStatus() {
    return routingStatus;
  }

  /**
   * Despite its name, this method also changes socket state. For example, with three sockets, old
   * DRAINING and new ROUTING, the statuses ROUTING, ROUTING and NO_ROUTING give 0 old and 2 new
   * out of 3, so the third socket is blocked and the result is true; if one socket were still
   * DRAINING, the result would be false.
   */
  private boolean allSocketsAreInRoutingStatus(LrRoutingStatus oldStatus, LrRoutingStatus newStatus) {
    if (isClosed) { return true; }
    synchronized (sockets) {
      int numOfSockets = 0;
      int numOfOldStatusSockets = 0;
      int numOfNewStatusSockets = 0;
      log.trace("status check: old={}, new={}", oldStatus, newStatus);
      Iterator iter = sockets.keySet().iterator();
      while (!isClosed && iter.hasNext()) {
        numOfSockets++;
        String socketId = (String)iter.next();
        LrServerSocket ss = (LrServerSocket)sockets.get(socketId);
        log.trace("status check {}: {}", ss, ss.getRoutingStatus());
        if (ss.getRoutingStatus() == oldStatus) {
          numOfOldStatusSockets++;
        }
        if (ss.getRoutingStatus() == newStatus) {
          numOfNewStatusSockets++;
        }
      }
      /* we can only determine that we have reached the ROUTING status if:
       *   numOfNewStatusSockets < numOfSockets
       *                 (all sockets are not yet in the NEW status)
       * && numOfOldStatusSockets == 0
       *                 (no sockets are still in the OLD status)
       */
      if (newStatus == LrRoutingStatus.ROUTING && numOfNewStatusSockets < numOfSockets && numOfOldStatusSockets == 0) {
        // block the sockets that are in neither status
        Iterator blockIter = sockets.keySet().iterator();
        while (!isClosed && blockIter.hasNext()) {
          String socketId = (String)blockIter.next();
          LrServerSocket ss = (LrServerSocket)sockets.get(socketId);
          LrRoutingStatus status = ss.getRoutingStatus();
          if (status != oldStatus && status != newStatus) {
            log.trace("blocked socket (status={})", status);
            // Same double attempt as in blockAllSockets: one block() call may not be enough to
            // close every connection.
            if (!ss.block()) {
              ss.block(); // try again
            }
          }
        }
        return true;
      }
      // all sockets have reached the new status
      if (numOfNewStatusSockets == numOfSockets) {
        // must unblock all sockets now we know the new routing status we are in
        if (newStatus == LrRoutingStatus.NO_ROUTING) {
          Iterator unblockIter = sockets.keySet().iterator();
          while (!isClosed && unblockIter.hasNext()) {
            String socketId = (String)unblockIter.next();
            LrServerSocket ss = (LrServerSocket)sockets.get(socketId);
            if (ss.isBlocked()) {
              log.trace("unblocked socket (status={})", ss.getRoutingStatus());
              ss.markUnblocked();
              ss.unblock();
            }
          }
        }
        return true;
      }
      return false;
    }
  }

  /**
   * Socket reports are checked against the manager's status: a report whose old status differs
   * from routingStatus is logged and dropped. Only ROUTING and NO_ROUTING notify the listener;
   * other statuses are adopted without notice.
   */
  public void routingStatusChanged(LrRoutingStatus oldStatus, LrRoutingStatus newStatus) {
    if (routingStatus != oldStatus) {
      // stale change, ignore it
      log.warn("stale routing status change received? current status: {}, updated statuses: old={}, new={}",
               new Object[] {routingStatus, oldStatus, newStatus});
    } else if (allSocketsAreInRoutingStatus(oldStatus, newStatus)) {
      log.trace("all relevant sockets have reached {} status", newStatus);
      routingStatus = newStatus;
      if (newStatus == LrRoutingStatus.ROUTING) {
        daemonListener.allSessionsAreRouted();
      } else {
        if (newStatus == LrRoutingStatus.NO_ROUTING) {
          daemonListener.noSessionsAreRouted();
        }
      }
    } else {
      log.trace("all relevant sockets have not yet reached {} status", newStatus);
    }
  }

  /**
   * Only ROUTING and NO_ROUTING are accepted; any other status throws on the first socket, or not
   * at all if the map is empty. The manager's routingStatus is left unchanged.
   */
  public void forceAllSocketsToStatus(LrRoutingStatus status) {
    if (isClosed) { return; }
    log.debug("forcing all sockets to {} status", status);
    synchronized (sockets) {
      Iterator iter = sockets.keySet().iterator();
      while (!isClosed && iter.hasNext()) {
        String socketId = (String)iter.next();
        LrServerSocket ss = (LrServerSocket)sockets.get(socketId);
        if (status == LrRoutingStatus.ROUTING) {
          ss.forceToRoutingStatus();
        } else if (status == LrRoutingStatus.NO_ROUTING) {
          ss.forceToNoRoutingStatus();
        } else {
          throw new IllegalArgumentException("unsupported status: " + status);
        }
      }
    }
  }

  /**
   * Returns the count before the increment: from 0 it returns 0 and leaves 1.
   */
  private int incBlockCounter() {
    synchronized (blockLock) {
      int counter = blockCount;
      blockCount++;
      return counter;
    }
  }

  /**
   * Decrements the block counter, never letting it go below zero
   *
   * @return counter after decrement
   */
  private int decBlockCounter() {
    synchronized (blockLock) {
      // One call too many gives -1, which is reset so that the next blockNewSockets again sees 0
      // and acts.
      int counter = --blockCount;
      if (counter < 0) {
        log.debug("tried to decrease block counter below zero, resetting to zero");
        if (log.isDebugEnabled()) {
          int index = 1;
          for (Iterator iter = stacktraces.iterator(); iter.hasNext();) {
            Exception stacktrace = (Exception)iter.next();
            log.debug("stacktrace #{}", new Integer(index), stacktrace);
            index++;
          }
        } else {
          stacktraces.clear();
        }
        counter = blockCount = 0;
      }
      return counter;
    }
  }

  /**
   * Reset will be SKIPPED, if targetServerIsRestarting == true
   */
  public synchronized void beforeStart() {
    originalAgentUri = null;
    if (targetServerIsRestarting) {
      targetServerIsRestarting = false;
    } else {
      // server was not running, so we need to block it
      if (getRoutingStatus() == LrRoutingStatus.NO_ROUTING) {
        blockNewSockets();
        blockAllSockets();
        markConnectionUrisAsInvalid();
      }
    }
  }

  /**
   * Balances the blockNewSockets of beforeStart or beforeStop. In a restart, beforeStop raises the
   * count to 1, beforeStart skips, and this call brings it back to 0 and unblocks.
   */
  public synchronized void afterStart() {
    if (getRoutingStatus() == LrRoutingStatus.NO_ROUTING) {
      unblockSockets();
    }
  }

  public synchronized void beforeStop() {
    // Set first, so that closeServerSocket ignores close requests that come in while the target
    // server stops.
    targetServerIsRestarting = true;
    originalAgentUri = null;
    if (getRoutingStatus() == LrRoutingStatus.NO_ROUTING) {
      // only block when not routing
      blockNewSockets();
      blockAllSockets();
      markConnectionUrisAsInvalid();
    }
  }

  private void markConnectionUrisAsInvalid() {
    if (isClosed) { return; }
    // forget the agent URI and invalidate the connection URIs of all sockets
    agentUri = null;
    synchronized (sockets) {
      Iterator iter = sockets.keySet().iterator();
      while (!isClosed && iter.hasNext()) {
        String socketId = (String)iter.next();
        LrServerSocket ss = (LrServerSocket)sockets.get(socketId);
        ss.markConnectionUriAsInvalid();
      }
    }
  }

  /**
   * The keys are copied before removal because the map changes inside the loop. isClosed is set
   * first so that running loops stop, and a second call returns at once.
   */
  public void close() {
    log.trace("shutdown");
    if (isClosed) { return; }
    isClosed = true;
    List socketIds = new ArrayList(sockets.keySet());
    for (Iterator iter = socketIds.iterator(); iter.hasNext();) {
      String socketId = (String)iter.next();
      LrServerSocket ss = (LrServerSocket)sockets.remove(socketId);
      if (ss == null) {
        continue;
      }
      ss.close();
      log.trace("closed ServerSocket: {}", socketId);
    }
  }

  public void setDaemonListener(DaemonListener daemonListener) {
    this.daemonListener = daemonListener;
  }

  public void setAgentUri(URI agentUri) {
    String uriType;
    // While routing, agentUri names the routing target, so the new value is kept as
    // originalAgentUri for stopRouting to restore. Either way, every socket receives the URI
    // passed in.
    if (getRoutingStatus() == LrRoutingStatus.NO_ROUTING) {
      this.agentUri = agentUri;
      uriType = "private agent";
    } else {
      this.originalAgentUri = agentUri;
      uriType = "original private agent";
    }

    startAccepting(agentUri);
    log.debug("set the {} URI ({}) and started acceptor threads", uriType, agentUri);
  }

  /**
   * Gives every socket in the map the URI and calls start, including sockets that bindServerSocket
   * already started.
   */
  private void startAccepting(URI agentUri) {
    if (isClosed) { return; }
    synchronized (sockets) {
      Iterator iter = sockets.keySet().iterator();
      while (!isClosed && iter.hasNext()) {
        String socketId = (String)iter.next();
        LrServerSocket ss = (LrServerSocket)sockets.get(socketId);
        ss.setPrivateAgentUri(agentUri);
        ss.start();
      }
    }
  }

}
