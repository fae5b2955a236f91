/*
 * Caches how many agent connection failure events happened in the last hour. A job runs every
 * hour, or at once through refresh, to recount them from the database, and readers get the cached
 * number without a query.
 */
package controllers.util;

import models.Event;
import models.EventType;

import play.Logger;
import play.jobs.Every;
import play.jobs.Job;

public class AgentConnectionFailureHelper {
  public static final EventType EVENT_TYPE = EventType.AGENT_CONNECTION_FAILED;
  
  /**
   * Volatile so that a count written by the job thread is seen by the request threads reading it.
   */
  private static volatile int noEvents;
  
  public static int getNoEvents() {
    return noEvents;
  }
  
  public static void refresh() {
    new CounterJob().now();
  }

  @Every("1h")
  public static class CounterJob extends Job {
    @Override
    public void doJob() throws Exception {
      // count events of the last hour (in milliseconds)
      int result = Event.getNumberOfEvents(EVENT_TYPE, 3600000L);
      noEvents = result;
      Logger.debug("Number of agent connection failure events: %d", result);
    }
  }
}
