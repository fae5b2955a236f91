/*
 * Play plugin that logs the full stack trace of each exception thrown during an action invocation.
 * For JPA persistence failures it also logs connection pool state and a dump of every thread's
 * stack.
 */
package controllers.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import javax.persistence.PersistenceException;

import jobs.LogDatabaseDebugInfo;

import org.apache.commons.lang.exception.ExceptionUtils;

import play.Logger;
import play.PlayPlugin;

public class ErrorLogPlugin extends PlayPlugin {
  
  @Override
  public void onInvocationException(Throwable e) {    
    Logger.error("Invocation error occurred!%n%s", ExceptionUtils.getStackTrace(e));
    // Only persistence failures add pool info and a thread dump to the log.
    if (e instanceof PersistenceException) {
      LogDatabaseDebugInfo.logDbPoolInfo();
      dumpThreads();
    }
  }

  /**
   * Collects every thread into one string so the whole dump is logged as a single info entry
   * rather than mixed with other output.
   */
  public static void dumpThreads() {
    Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter(sw);
    out.println();
    out.println("Thread dump:");
    for (Map.Entry<Thread, StackTraceElement[]> entry : traces.entrySet()) {
      printStackTrace(entry.getKey(), entry.getValue(), out);
    }
    out.flush();
    Logger.info(sw.getBuffer().toString());
  }

  private static void printStackTrace(Thread thread, StackTraceElement[] trace, PrintWriter s) {
    s.println();
    s.println(thread);
    for (int i=0; i < trace.length; i++)
      s.println("\tat " + trace[i]);
  }  
  
}
