/*
 * When trace logging is enabled, records the database session ID of each Play invocation together
 * with the thread running it, and logs each invocation's start and end. beforeInvocation fills a
 * thread-local ID and a shared ID-to-thread map, and invocationFinally removes both. This lets
 * dumpThread print the stack of whichever thread currently holds a given database session.
 */
package controllers.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import play.Invoker;
import play.Logger;
import play.PlayPlugin;
import play.db.DB;
import play.db.jpa.JPA;
import play.mvc.Http;

public class DBDebugPlugin extends PlayPlugin {

  /**
   * Read once at class load, so raising the log level later doesn't turn tracking on.
   */
  private static final boolean enabled = Logger.isTraceEnabled();
  private static final Map<Long, Thread> currentThreads = Collections
      .synchronizedMap(new LinkedHashMap<Long, Thread>());
  private static final ThreadLocal<Long> sessionId = new ThreadLocal<Long>();

  @Override
  public void beforeInvocation() {
    if (!enabled) {
      return;
    }
    // An ID is found only when JPA is active for this invocation. Otherwise nothing is stored, and
    // the logs show a null session.
    Long id = findCurrentSessionId();
    if (id != null) {
      sessionId.set(id);
      currentThreads.put(id, Thread.currentThread());
    }
    log("Before");
  }

  @Override
  public void invocationFinally() {
    if (!enabled) {
      return;
    }
    log("Finally");
    Long id = sessionId.get();
    // Removing the thread-local keeps a pooled thread from reporting this ID in its next
    // invocation.
    if (id != null) {
      currentThreads.remove(id);
      sessionId.remove();
    }
  }

  public static Long getCurrentSessionId() {
    return sessionId.get();
  }

  private void log(String action) {
    Invoker.InvocationContext context = Invoker.InvocationContext.current();
    String type = context == null ? null : context.getInvocationType();
    Http.Request request = Http.Request.current();
    Long id = sessionId.get();
    // Invocations tied to an HTTP request also log the format, action and path.
    if (request != null && request.action != null) {
      Logger.trace("[Session %s] %s %s: [%s] %s (%s)", id, action, type, request.format,
          request.action, request.path);
    } else {
      Logger.trace("[Session %s] %s %s", id, action, type);
    }
  }

  private static Thread getThread(Long sessionId) {
    return currentThreads.get(sessionId);
  }

  public static void dumpThread(Long sessionId) {
    Thread thread = getThread(sessionId);
    if (thread == null) {
      Logger.trace("No thread found for session %s.", sessionId);
    } else {
      Logger.trace("Session %s Thread [%s]\n%s", sessionId, thread.getName(),
          print(thread.getStackTrace()));
    }
  }

  private static String print(StackTraceElement[] stackTrace) {
    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter(sw);
    for (StackTraceElement element : stackTrace) {
      out.println("\tat " + element);
      // Stops after the first play.jobs.Job frame, dropping the executor frames beneath it.
      if ("play.jobs.Job".equals(element.getClassName())) {
        break;
      }
    }
    out.flush();
    return sw.getBuffer().toString();
  }

  private static Long findCurrentSessionId() {
    if (JPA.local.get() == null) {
      return null;
    }
    Long result = null;
    ResultSet rs = null;
    try {
      // Asks the database for the current connection's session ID, taking the first column of the
      // first row; errors only leave the result null.
      rs = DB.executeQuery("CALL SESSION_ID()");
      if (rs.next()) {
        result = rs.getLong(1);
      }
    } catch (Throwable t) {
      Logger.error(t, "Unable to get session ID:");
    } finally {
      if (rs != null) {
        try {
          // Closing the statement also closes its result set.
          rs.getStatement().close();
        } catch (Throwable t) {
          Logger.error(t, "Unable to close session ID query:");
        }
      }
    }
    return result;
  }

}
