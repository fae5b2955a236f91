/*
 * Every minute, without a JPA transaction, logs connection and thread-pool counters for each data
 * source registered with c3p0's registry. logDbPoolInfo is public and static, so it can be called
 * outside this schedule.
 */
package jobs;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.PooledDataSource;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import play.Logger;
import play.db.jpa.NoTransaction;
import play.jobs.Every;
import play.jobs.Job;

/**
 * Output database connection pool debug info.
 */
@NoTransaction
@Every("1min")
public class LogDatabaseDebugInfo extends Job {

  @Override
  public void doJob() throws Exception {
    logDbPoolInfo();
  }

  public static void logDbPoolInfo() {
    try {
      Set datasources = C3P0Registry.getPooledDataSources();

      Iterator dsIterator = datasources.iterator();
      while (dsIterator.hasNext()) {
        Object dsObject = dsIterator.next();
        // The registry returns a raw Set, so entries are checked before the cast; other types are
        // only named.
        if (dsObject instanceof PooledDataSource) {
          PooledDataSource ds = (PooledDataSource) dsObject;
          Logger.debug("datasource info: connections=(%d in total, %d busy, %d idle), threads=(%d in total, %d active, %d pending, %d idle), ThreadsAwaitingCheckout=%d, FailedCheckins=%d, FailedCheckouts=%d, FailedIdleTests=%d",
              ds.getNumConnectionsAllUsers(), ds.getNumBusyConnectionsAllUsers(), ds.getNumIdleConnectionsAllUsers(), // c3p0 counters
              ds.getThreadPoolSize(), ds.getThreadPoolNumActiveThreads(), ds.getThreadPoolNumTasksPending(), ds.getThreadPoolNumIdleThreads(), // thread pool status counters
              ds.getNumThreadsAwaitingCheckoutDefaultUser(), ds.getNumFailedCheckinsDefaultUser(), ds.getNumFailedCheckoutsDefaultUser(), ds.getNumFailedIdleTestsDefaultUser() // more counters
          );
        } else {
          Logger.debug("not a c3p0 datasource: %s", dsObject.getClass().getName());
        }
      }

    } catch (SQLException e) {
      // An SQLException from any counter ends the loop, so later data sources go unlogged in that
      // run.
      Logger.debug(e, "could not log debug info");
    }
  }

}
