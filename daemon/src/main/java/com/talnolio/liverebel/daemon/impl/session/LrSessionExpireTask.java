package com.talnolio.liverebel.daemon.impl.session;

import com.talnolio.liverebel.common.util.PropertyManager;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timer task that cleans up expired sessions from the session store.
 */
public class LrSessionExpireTask extends TimerTask {
  
  private static final String PROPERTY_SESSION_CHECK_INTERVAL_IN_MS = "liverebel.session.check.interval";
  private static final String PROPERTY_SESSION_TIMEOUT_IN_MS        = "liverebel.session.timeout";
  
  private final Logger log = LoggerFactory.getLogger(getClass());
  
  private final LrSessionStore sessionStore;

  private final long sessionTimeoutInMillis;

  /**
   * Creates a task to clean up stalled session objects.
   * 
   * @param sessionStore the session store to use
   * @param sessionTimeoutInMillis the time of inactivity after which a session expires
   * 
   * @see LrSessionStore#removeExpiredSessions(long)
   */
  public LrSessionExpireTask(LrSessionStore sessionStore, long sessionTimeoutInMillis) {
    this.sessionStore = sessionStore;
    this.sessionTimeoutInMillis = sessionTimeoutInMillis;
  }

  /* (non-Javadoc)
   * @see java.util.TimerTask#run()
   */
  @Override
  public void run() {
    try {
      // Example: now 10000000 and timeout 1800000 give a cutoff of 8200000. Idle sessions last
      // active at or before it are removed.
      int n = sessionStore.removeExpiredSessions(System.currentTimeMillis() - sessionTimeoutInMillis);
      
      if (n > 0) {
        log.trace("removed {} expired sessions", new Integer(n));
      }
  
      // Runs after expiry so that removed sessions no longer count toward finishing a drain or
      // reclaim.
      sessionStore.sendEventsIfNeeded();
    } catch (Throwable e) {
      // Throwable is caught because anything escaping run() would end the Timer thread and stop
      // all later runs.
      log.error("error while running session expiration worker", e);
    }
  }
  
  /**
   * Sets up an internal task to clean up stalled session objects from a particular session store. It will execute every
   * PROPERTY_SESSION_CHECK_INTERVAL_IN_MS milliseconds.
   * 
   * @param timer the Timer to use to schedule the task
   * @param store the session store to use
   * @return a LrSessionExpireTask instance. The caller is responsible of canceling the task if not needed!
   * 
   * @see LrSessionStore#removeExpiredSessions(long)
   */
  public static LrSessionExpireTask setupSessionExpiration(Timer timer, LrSessionStore store) {
    // The defaults are a check every 5000 ms and a timeout of 1800000 ms (30 minutes).
    int sessionCheckIntervalInMillis = PropertyManager.getInteger(PROPERTY_SESSION_CHECK_INTERVAL_IN_MS, 5000);
    long sessionTimeoutInMillis = PropertyManager.getInteger(PROPERTY_SESSION_TIMEOUT_IN_MS, 1800000);

    LrSessionExpireTask task = new LrSessionExpireTask(store, sessionTimeoutInMillis);
    // The first run comes one interval after scheduling, then repeats with a fixed delay.
    timer.schedule(task, sessionCheckIntervalInMillis, sessionCheckIntervalInMillis);
    
    return task;
  }
  

}
