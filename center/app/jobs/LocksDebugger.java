/*
 * Diagnostic helpers that do nothing, apart from the thread dump in dumpLocks, unless trace
 * logging is enabled. They query the database's information_schema lock tables through the
 * connection held by DB. expectNoLocks looks up the current session id from DBDebugPlugin and
 * warns when that session holds any lock. dumpLocks lists every lock with its session's statement
 * and start time, then has DBDebugPlugin dump the thread of each session seen. Only the statements
 * and result sets opened here are closed.
 */
package jobs;

import controllers.util.DBDebugPlugin;
import controllers.util.ErrorLogPlugin;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.LinkedHashSet;
import java.util.Set;

import play.Logger;
import play.db.DB;

import util.ErrorUtil;

public class LocksDebugger {

  @SuppressFBWarnings(value = "OBL_UNSATISFIED_OBLIGATION", justification = "Connection is closed in DBPlugin#invocationFinally()")
  public static void expectNoLocks() {
    if (!Logger.isTraceEnabled()) {
      return;
    }
    Long sessionId = DBDebugPlugin.getCurrentSessionId();
    // With no known session id there is nothing to filter on, so no query runs.
    if (sessionId == null) {
      return;
    }
    int locks = 0;
    ResultSet rs = null;
    PreparedStatement st = null;
    try {
      st = DB.getConnection().prepareStatement("select table_schema, table_name, lock_type from information_schema.locks where session_id = ?");
      st.setLong(1, sessionId);
      st.execute();
      rs = st.getResultSet();
      while (rs.next()) {
        String tableSchema = rs.getString(1);
        String tableName = rs.getString(2);
        String lockType = rs.getString(3);

        Logger.trace("Found %s lock for table %s.%s.", lockType, tableSchema, tableName);
        locks++;
      }
    } catch (Exception e) {
      // A failure mid-scan still leaves the locks counted so far to be reported below.
      Logger.error(e, "Unable to check locks.");
    } finally {
      // rs is null if preparing or executing failed; closeQuietly's catch absorbs the resulting
      // exception.
      closeQuietly(rs);
      ErrorUtil.closeQuietly(st);
    }
    if (locks > 0) {
      // A new exception is passed so the warning carries the caller's stack trace.
      Logger.warn(new IllegalStateException(String.format("Expected no database locks but found %d.", locks)), "Unexpected");
    }
  }

  @SuppressFBWarnings(value = "OBL_UNSATISFIED_OBLIGATION", justification = "Connection is closed in DBPlugin#invocationFinally()")
  public static void dumpLocks() {
    // Threads are dumped before the trace check, so this part runs at any log level.
    ErrorLogPlugin.dumpThreads();
    if (!Logger.isTraceEnabled()) {
      return;
    }
    // Insertion order follows the query's order by session_id, and add returns true only on a
    // session's first row, so a session holding two locks logs its statement once and two lock
    // lines.
    Set<Long> sessionIds = new LinkedHashSet<Long>();
    ResultSet rs = null;
    Statement st = null;
    try {
      st = DB.getConnection().createStatement();
      rs = st.executeQuery("select table_schema, table_name, session_id, lock_type, statement, statement_start " +
          "from information_schema.locks l " +
          "inner join information_schema.sessions s " +
          "on l.session_id = s.id " +
          "order by session_id");
      while (rs.next()) {
        String tableSchema = rs.getString(1);
        String tableName = rs.getString(2);
        Long sessionId = rs.getLong(3);
        String lockType = rs.getString(4);
        String statement = rs.getString(5);
        Timestamp statementStart = rs.getTimestamp(6);

        if (sessionIds.add(sessionId)) {
          Logger.trace("Session %s executes '%s' since %s", sessionId, statement, statementStart);
        }
        Logger.trace("Session %s holds %s lock for table %s.%s", sessionId, lockType, tableSchema, tableName);
      }
    } catch (Exception e) {
      Logger.error(e, "Unable to check locks.");
    } finally {
      closeQuietly(rs);
      ErrorUtil.closeQuietly(st);
    }
    // Runs after the result set is closed, even after a failed query, for whichever sessions were
    // collected.
    for (Long sessionId : sessionIds) {
      DBDebugPlugin.dumpThread(sessionId);
    }
  }

  @SuppressFBWarnings(value = "DE_MIGHT_IGNORE", justification = "exception intentionally ignored")
  private static void closeQuietly(ResultSet rs) {
    try {
      rs.close();
    } catch (Exception e) {
      // ignore
    }
  }

}
