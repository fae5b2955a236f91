package com.talnolio.liverebel.daemon.impl.session;

import com.talnolio.liverebel.daemon.impl.connection.LrCombinedConnection;
import com.talnolio.liverebel.daemon.impl.protocol.LrProtocolRequest;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds information about an active LiveRebel session.
 */
public class LrSession {
  
  private String                                sessionId;
  private volatile LrCombinedConnection         connection;
  private volatile long                         lastActivityTime;
  /**
   * Callers iterating this list must hold the list's own lock; the synchronized wrapper guards
   * single calls only.
   */
  private final List                            activeRequests   = Collections.synchronizedList(new LinkedList());

  /**
   * @param sessionId the session id
   * @param connection the LrCombinedConnection to be used for accessing the private agent
   */
  public LrSession(String sessionId, LrCombinedConnection connection) {
    // Starts the activity clock at creation, so a new session is not treated as expired on the
    // next check.
    this(sessionId, connection, System.currentTimeMillis());
  }

  /**
   * @param sessionId the session id
   * @param connection the LrCombinedConnection to be used for accessing the private agent
   * @param lastActivityTime the timestamp for the last activity 
   */
  public LrSession(String sessionId, LrCombinedConnection connection, long lastActivityTime) {
    this.sessionId = sessionId;
    this.connection = connection;
    this.lastActivityTime = lastActivityTime;
  }
  
  /**
   * @param sessionId the session id
   */
  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  /**
   * @return the session id
   */
  public String getSessionId() {
    return sessionId;
  }

  /**
   * Sets the connection for this session and closes the existing active sockets.
   * 
   * @param connection the connection
   * @return the number of active sockets closed
   */
  public int setConnectionAndCloseAllActiveSockets(LrCombinedConnection connection) {
    // The new connection is set before the old requests are interrupted, so later lookups see it
    // first.
    this.connection = connection;
    return closeAllActiveRequests();
  }

  /**
   * @return the LrCombinedConnection for this session
   */
  public LrCombinedConnection getConnection() {
    return connection;
  }
  
  /**
   * Update the session to mark that is has an activity.
   * 
   * @param now the current time
   */
  public void markAsActive(long now) {
    lastActivityTime = now;
  }
  
  public synchronized void addActiveRequest(LrProtocolRequest request) {
    activeRequests.add(request);
  }

  /**
   * Removes a previously added active request.
   * 
   * @param request the request
   * @return true if operation was successful
   */
  public boolean removeActiveRequest(LrProtocolRequest request) {
    return activeRequests.remove(request);
  }
  
  /**
   * Closes all the active requests.
   * 
   * @return the number of closed requests
   */
  public int closeAllActiveRequests() {
    int result = 0;
    
    // Locks the list itself so concurrent add and remove calls wait until the whole sweep has
    // finished.
    synchronized (activeRequests) {
      Iterator iter = activeRequests.iterator();
      
      while (iter.hasNext()) {
        LrProtocolRequest request = (LrProtocolRequest) iter.next();
        // Removed before interrupting, so a later removeActiveRequest for the same request returns
        // false.
        iter.remove();
        request.interrupt();
        result++;
      }
    }
    
    return result;
  }
  
  /**
   * Returns the number of active requests.
   * 
   * @return the number of active requests
   */
  public int getNumberOfActiveRequests() {
    return activeRequests.size();
  }

  /**
   * Checks if the session is alive.
   * 
   * @param expirationTime the time before which a session is considered expired.
   * 
   * @return true if the session is alive
   */
  public boolean isAlive(long expirationTime) {
    // Any active request keeps the session alive however long it has been idle. The comparison is
    // strict: if expirationTime is 200000, a session last active at exactly 200000 is expired.
    return getNumberOfActiveRequests() > 0 || lastActivityTime > expirationTime;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
    String lastActiveStr = df.format(new Date(lastActivityTime));

    return new StringBuffer().append("LrSession [sessionId=")
                     .append(sessionId)
                     .append(", connection=")
                     .append(connection)
                     .append(", lastActivityTime=")
                     .append(lastActiveStr)
                     .append(", activeSockets=")
                     .append(getNumberOfActiveRequests())
                     .append("]")
                     .toString();
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // The hash and equality use mutable state (activity time, request count, id), so both change
    // as the session is used.
    result = prime * result + ((connection == null) ? 0 : connection.hashCode());
    // Folds the 64-bit timestamp into an int by XOR of its high and low halves.
    result = prime * result + (int) (lastActivityTime ^ (lastActivityTime >>> 32));
    result = prime * result + getNumberOfActiveRequests();
    result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
    return result;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    final LrSession other = (LrSession) obj;
    if (connection == null) {
      if (other.connection != null)
        return false;
    }
    else if (!connection.equals(other.connection))
      return false;
    if (lastActivityTime != other.lastActivityTime)
      return false;
    if (getNumberOfActiveRequests() != other.getNumberOfActiveRequests())
      return false;
    if (sessionId == null) {
      if (other.sessionId != null)
        return false;
    }
    else if (!sessionId.equals(other.sessionId))
      return false;
    return true;
  }

}
