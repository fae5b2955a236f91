/*
 * Keeps the daemon's sessions keyed by session id, each bound to a connection, plus a list of
 * active requests that have no session, and runs a routing state machine over them.
 * startSessionDrain and startSessionReclaim switch the default connection used for new sessions
 * and set DRAINING or RECLAIMING without notifying anyone. The periodic sendEventsIfNeeded, run by
 * LrSessionExpireTask, then checks whether any session or sessionless request still uses the old
 * connection and, once none does, moves to ROUTING or NO_ROUTING and notifies the listener.
 * forceRouting and forceNoRouting rebind every session at once, interrupting its active requests.
 */
package com.talnolio.liverebel.daemon.impl.session;

import com.talnolio.liverebel.common.daemon.pub.LrRoutingStatus;
import com.talnolio.liverebel.daemon.impl.connection.LrCombinedConnection;
import com.talnolio.liverebel.daemon.impl.protocol.LrProtocolRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.map.StaticBucketMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LrSessionStore {

  private final Logger           log                     = LoggerFactory.getLogger(getClass());

  /**
   * Values are LrSession objects keyed by session id; 101 is the bucket count.
   */
  private StaticBucketMap        sessionIdToUriMap       = new StaticBucketMap(101);
  private volatile LrRoutingStatus routingStatus           = LrRoutingStatus.NO_ROUTING;
  private final LrRoutingStatusChangeListener  routingStatusChangeListener;
  /**
   * Default connection for sessions created without a request connection; null after
   * markConnectionAsInvalid.
   */
  private volatile LrCombinedConnection connection;
  /**
   * Set by startSessionDrain and cleared only when a reclaim completes, so sendEventsIfNeeded does
   * nothing while it is null.
   */
  private LrCombinedConnection routedConnection;
  private LrCombinedConnection originalConnection;
  /**
   * Iterating a synchronized list requires holding its lock, which countRequestsWithConnection
   * does.
   */
  private final List             activeRequestsWithoutSession = Collections.synchronizedList(new ArrayList(100));
  
  public LrSessionStore(LrRoutingStatusChangeListener routingStatusChangeLstener) {
    this.routingStatusChangeListener = routingStatusChangeLstener;
  }
  
  public void addRequestWithoutSession(LrProtocolRequest request) {
    activeRequestsWithoutSession.add(request);
  }

  public boolean removeRequestWithoutSession(LrProtocolRequest request) {
    return activeRequestsWithoutSession.remove(request);
  }

  private int countRequestsWithConnection(LrCombinedConnection connection) {
    synchronized (activeRequestsWithoutSession) {
      int count = 0;
      Iterator iter = activeRequestsWithoutSession.iterator();
      while (iter.hasNext()) {
        LrProtocolRequest request = (LrProtocolRequest) iter.next();
        if (request.connection.equals(connection)) {
          count++;
        }
      }  
      return count;
    }
  }
  
  public void addMapping(LrSession session) {
    sessionIdToUriMap.put(session.getSessionId(), session);
  }
  
  /**
   * Every lookup through here also refreshes the session's activity time, keeping it from
   * expiring.
   */
  private LrSession getSession(String sessionId) {
    LrSession session = (LrSession) sessionIdToUriMap.get(sessionId);
    if (session != null) {
      session.markAsActive(System.currentTimeMillis());
    }
    return session;
  }
  
  /**
   * The first unlocked lookup serves the common case; the second lookup inside atomic stops two
   * threads with the same new id from both creating a session.
   */
  public LrSession getSessionOrAddNewIfMissing(final String sessionId, final LrCombinedConnection requestConnection) {
    LrSession session = getSession(sessionId);
    
    if (session == null) {
      sessionIdToUriMap.atomic(new Runnable() {
        public void run() {
          LrSession session = (LrSession) sessionIdToUriMap.get(sessionId);
          
          if (session == null) {
            // A connection supplied with the request wins; otherwise the store's current default
            // is used, which may be null.
            if (requestConnection != null) {
              session = new LrSession(sessionId, requestConnection);
            } else {
              session = new LrSession(sessionId, connection);
            }
            sessionIdToUriMap.put(sessionId, session);
            log.trace("added new session: {}", session);
          }
        }
      });
      
      // Re-read so the caller gets whichever session ended up stored, marked active.
      return getSession(sessionId);
    }
    
    return session;
  }

  public LrSession getSessionOrAddNewIfMissing(String sessionId) {
    return getSessionOrAddNewIfMissing(sessionId, null);
  }
  
  /**
   * If newSessionId is already taken, nothing is renamed and the existing session under
   * newSessionId is returned, while the passed session keeps its old id.
   */
  public LrSession renameSession(final LrSession session, final String newSessionId) {
    sessionIdToUriMap.atomic(new Runnable() {
      public void run() {
        LrSession newSession = (LrSession) sessionIdToUriMap.get(newSessionId);
        
        if (newSession == null) {
          String oldSessionId = session.getSessionId();
          session.setSessionId(newSessionId);
          sessionIdToUriMap.put(newSessionId, session);
          sessionIdToUriMap.remove(oldSessionId);
          log.debug("renamed session {} to {}", oldSessionId, newSessionId);
        }
      }
    });
    
    return getSession(newSessionId);
  }
  
  /**
   * expirationTime is now minus the timeout; for example, with a timeout of 1800000 and now at
   * 10000000 the cutoff is 8200000, so a session last active at 8000000 with no active requests is
   * removed.
   */
  public int removeExpiredSessions(long expirationTime) {
    int numOfRemovedSessions = 0;

    for (Iterator it = sessionIdToUriMap.keySet().iterator(); it.hasNext();) {
      String sessionId = (String) it.next();
      LrSession session = (LrSession) sessionIdToUriMap.get(sessionId);
      
      if (session != null && !session.isAlive(expirationTime)) {
        // Interrupts any requests still registered on the session before it is dropped.
        int numOfSockets = session.closeAllActiveRequests();
        
        if (log.isTraceEnabled()) {
          log.trace("removed expired session (with {} active sockets): {}", String.valueOf(numOfSockets), session);
        }
        
        it.remove();
        numOfRemovedSessions++;
      }
    }
    
    return numOfRemovedSessions;
  }
  
  /**
   * Resets the connection field of all current sessions.
   */
  private synchronized int resetConnectionOnAllSessions(LrCombinedConnection newConnection) {
    int count = 0;
    
    for (Iterator it = sessionIdToUriMap.keySet().iterator(); it.hasNext();) {
      String sessionId = (String) it.next();
      LrSession session = (LrSession) sessionIdToUriMap.get(sessionId);
      
      if (session != null) {
        LrCombinedConnection oldConn = session.getConnection();
        
        if (oldConn != null && oldConn.equals(newConnection)) {
          continue;
        }
        
        int numOfSockets = session.setConnectionAndCloseAllActiveSockets(newConnection);

        if (log.isTraceEnabled()) {
          log.trace("closed {} active sockets, part of session {}", String.valueOf(numOfSockets), session);
        }

        count++;
      }
    }
    
    return count;
  }

  /**
   * Used by sendEventsIfNeeded to decide whether a drain or reclaim has finished.
   */
  private int countSessionsWithConnection(LrCombinedConnection connection) {
    int count = 0;
    
    for (Iterator it = sessionIdToUriMap.keySet().iterator(); it.hasNext();) {
      String sessionId = (String) it.next();
      LrSession session = (LrSession) sessionIdToUriMap.get(sessionId);
      
      if (session != null && session.getConnection() != null && session.getConnection().equals(connection)) {
        count++;
      }
    }
    
    return count;
  }

  public void markConnectionAsInvalid() {
    connection = null;
  }

  public boolean isConnectionInvalid() {
    // Reads the volatile field once so the null check and the call see the same value.
    LrCombinedConnection current = connection;
    return current == null || !current.hasPrivateAgentUri();
  }
  
  
  
  /**
   * Synchronized with the start and force methods so the status cannot change between counting and
   * switching.
   */
  synchronized void sendEventsIfNeeded() {
    if (routedConnection != null) {
      int numOfSessions = sessionIdToUriMap.size();
      int numOfRequests = activeRequestsWithoutSession.size();
      
      if (routingStatus == LrRoutingStatus.DRAINING) {
        int numOfSessionsWithOriginalConnection = countSessionsWithConnection(originalConnection);
        int numOfRequestsWithOriginalConnection = countRequestsWithConnection(originalConnection);
        
        // Drain finishes only when neither sessions nor sessionless requests use the original
        // connection; for example, 3 sessions with 1 still on the original connection keeps
        // DRAINING.
        if (numOfSessionsWithOriginalConnection == 0 && numOfRequestsWithOriginalConnection == 0) {
          setRoutingStatus(LrRoutingStatus.ROUTING, true);
          log.info("session drain complete for {}", originalConnection);
        } else { 
          log.trace("draining sessions: {} (of {}) sessions and {} (of {}) requests left", new Object[] {String.valueOf(numOfSessionsWithOriginalConnection), String.valueOf(numOfSessions), String.valueOf(numOfRequestsWithOriginalConnection), String.valueOf(numOfRequests)});
        }
      } else if (routingStatus == LrRoutingStatus.RECLAIMING) {
        int numOfSessionsWithRoutedConnection = countSessionsWithConnection(routedConnection);
        int numOfRequestsWithRoutedConnection = countRequestsWithConnection(routedConnection);
       
        if (numOfSessionsWithRoutedConnection == 0 && numOfRequestsWithRoutedConnection == 0) {
          // Cleared before the status change so later runs skip the check until the next drain.
          routedConnection = null;
          setRoutingStatus(LrRoutingStatus.NO_ROUTING, true);
          log.info("session reclaim complete for {}", originalConnection);
        } else if (log.isTraceEnabled()) {
          log.trace("reclaiming sessions: {} (of {}) sessions and {} (of {}) requests left", new Object[] {String.valueOf(numOfSessionsWithRoutedConnection), String.valueOf(numOfSessions), String.valueOf(numOfRequestsWithRoutedConnection), String.valueOf(numOfRequests)});
        }
      }
    }
  }
  
  /**
   * Not synchronized itself; every caller in this class holds the store's lock.
   */
  private void setRoutingStatus(LrRoutingStatus routingStatus, boolean sendEvent) {
    LrRoutingStatus oldStatus = this.routingStatus;
    this.routingStatus = routingStatus;

    if (sendEvent) {
      if (routingStatusChangeListener != null) {
        routingStatusChangeListener.routingStatusChanged(oldStatus, this.routingStatus);
      } else {
        log.trace("routingStatusChangeListener is null, not sending notification about {} status", routingStatus);
      }
    }
  }
  
  /**
   * Existing sessions keep their connection and move only when they expire or forceRouting is
   * called; no event is sent until the drain completes.
   */
  public synchronized void startSessionDrain(LrCombinedConnection routedConnection) {
    this.routedConnection = routedConnection;
    this.connection = routedConnection;
    setRoutingStatus(LrRoutingStatus.DRAINING, false);
  }
  
  /**
   * New sessions go back to the original connection while sessions still on the routed connection
   * are waited out.
   */
  public synchronized void startSessionReclaim() {
    connection = originalConnection;
    setRoutingStatus(LrRoutingStatus.RECLAIMING, false);
  }
  
  /**
   * Returns the number of sessions rebound, or 0 unless a drain is in progress with a routed
   * connection.
   */
  public synchronized int forceRouting()
  {
	    if (routingStatus == LrRoutingStatus.DRAINING && routedConnection != null) {
	    	return resetConnectionOnAllSessions(routedConnection);  
	    }
	    return 0;
  }
  
  /**
   * Returns the number of sessions rebound to the original connection, or 0 unless a reclaim is in
   * progress.
   */
  public synchronized int forceNoRouting()
  {
	    if (routingStatus == LrRoutingStatus.RECLAIMING) {
	    	return resetConnectionOnAllSessions(originalConnection);  
	    }
	    return 0;
  }
  
  /**
   * In NO_ROUTING the new connection also becomes the default and all sessions are rebound to it;
   * in other states it is only recorded for the drain check and a later reclaim.
   */
  public void setOriginalConnection(LrCombinedConnection originalConnection) {
    this.originalConnection = originalConnection;
    if (routingStatus == LrRoutingStatus.NO_ROUTING) {
      this.connection = originalConnection;
      resetConnectionOnAllSessions(originalConnection);
    }
  }

  public LrRoutingStatus getRoutingStatus() {
    return routingStatus;
  }

  public LrCombinedConnection getConnection() {
    return connection;
  }

  public LrCombinedConnection getRoutedConnection() {
    return routedConnection;
  }

  public LrCombinedConnection getOriginalConnection() {
    return originalConnection;
  }
  
}
