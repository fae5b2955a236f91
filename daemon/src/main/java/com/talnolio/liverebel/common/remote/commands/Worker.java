/*
 * Dispatches tasks to public static command methods found by reflection and reports each outcome
 * to the command center. The constructor maps each method name to its method once; execute looks
 * up the task's command, invokes it with the arguments its signature asks for, and posts the
 * result to the task's return URL or the failure to "/commandcenter/fail". After stop, results and
 * failures are no longer posted but only logged.
 */
package com.talnolio.liverebel.common.remote.commands;

import com.talnolio.liverebel.common.remote.ConnectException;
import com.talnolio.liverebel.common.remote.IRemoteSession;
import com.talnolio.liverebel.common.remote.IRestConnection;
import com.talnolio.liverebel.common.remote.RemoteError;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Worker {
  private static final Logger log = LoggerFactory.getLogger(Worker.class);

  private final Map commandsToMethods; // String -> Method
  private final Set traceOnlyCommands; // Set of Strings
  /**
   * Volatile because stop is called from a thread other than those running execute.
   */
  private volatile boolean stopped;

  public Worker(Class[] commandClasses, String[] traceOnlyCommands) {
    this.commandsToMethods = findCommandMethods(commandClasses);
    this.traceOnlyCommands = new HashSet(Arrays.asList(traceOnlyCommands));
  }

  /**
   * A LinkedHashMap keeps discovery order; a later class's method with the same name replaces an
   * earlier one.
   */
  private static Map findCommandMethods(Class[] classes) {
    Map result = new LinkedHashMap();
    for (int i = 0; i < classes.length; i++) {
      findCommandMethods(result, classes[i]);
    }
    if (log.isTraceEnabled()) {
      log.trace("Found commands: " + result.keySet());
    }
    return result;
  }

  private static void findCommandMethods(Map result, Class klazz) {
    Method[] methods = klazz.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      int ms = method.getModifiers();
      // Only public static methods become commands, since they are invoked with a null target.
      if (!(Modifier.isPublic(ms) && Modifier.isStatic(ms))) {
        continue;
      }

      String command = method.getName();
      Class[] paramTypes = method.getParameterTypes();
      int paramsCount = paramTypes.length;
      // Accepted signatures: (), (Task) and (Task, IRemoteSession)
      if (paramsCount != 0
          && (!Task.class.isAssignableFrom(paramTypes[0])
          || (paramsCount != 1 && (paramsCount != 2 || !IRemoteSession.class
              .isAssignableFrom(paramTypes[1]))))) {
        // Methods named like setters are expected to be skipped, so they are logged quietly at
        // trace instead of warned about.
        if (command.startsWith("set")) {
          log.trace("Ignoring method for command '{}': {}", command, method);
        } else {
          log.warn("Found illegal method for command '{}': {}", command, method);
        }
        continue;
      }

      // Lets invoke succeed even when the declaring class itself is not public.
      method.setAccessible(true);
      result.put(command, method);
    }
  }

  /**
   * True when trace is on, or when debug is on and the command is not listed as trace-only.
   */
  private boolean isLogEnabled(Task task) {
    return log.isTraceEnabled() || log.isDebugEnabled()
        && !traceOnlyCommands.contains(task.command);
  }

  public void stop() {
    this.stopped = true;
  }

  /**
   * Never rethrows: command failures are reported to the remote side, and failures to report are
   * only logged.
   */
  public void execute(Task task, IRemoteSession session) {
    if (isLogEnabled(task)) {
      log.debug("Task {} received: {} {}", new Object[] { new Long(task.id), task.command,
          task.params });
    }

    try {
      executeInternal(task, session);
    } catch (ConnectException e) {
      log.debug("Task {} failed: {}", new Long(task.id), e.getMessage());
    } catch (Throwable exception) {
      // Once stopped, failures are not reported; an interrupt is the expected outcome of stopping
      // and is logged at debug only.
      if (stopped) {
        if (exception instanceof InterruptedException) {
          log.debug("Task {} was interrupted.", new Long(task.id));
        } else {
          log.error("Task " + task.id + " failed:", exception);
          log.debug("Ignoring the task failure as the worker is stopped.");
        }
      } else {
        try {
          sendFailure(task, exception, session.getConnection());
        } catch (Throwable t) {
          if (t instanceof RemoteError) {
            RemoteError e = (RemoteError) t;
            log.debug("Executing '{}' failed with status code {}: {}", new Object[] { e.getURL(),
                new Integer(e.getStatus()), e.getMessage() });
          } else if (t instanceof ConnectException) {
            log.debug(t.getMessage());
          } else {
            log.debug("Failed to send error:", t);
          }
        }
      }
    }
  }

  private void executeInternal(Task task, IRemoteSession session) throws Throwable {
    Object result;
    Method method = (Method) commandsToMethods.get(task.command);
    if (method == null) {
      // Reported by sendFailure as a 404 with this message.
      throw new TaskError(404, "Unknown command '" + task.command + "'.");
    }

    try {
      // The parameter count chosen at discovery decides the arguments: none, the task, or the task
      // and session.
      switch (method.getParameterTypes().length) {
      case 0:
        result = method.invoke(null);
        break;
      case 1:
        result = method.invoke(null, new Object[] { task });
        break;
      case 2:
        result = method.invoke(null, new Object[] { task, session });
        break;
      default:
        throw new AssertionError("Unexpected method " + method);
      }
    } catch (InvocationTargetException e) {
      // Unwrapping lets sendFailure see the command's own exception, so a TaskConflict or
      // TaskError keeps its status instead of becoming a 500.
      throw e.getTargetException();
    }

    if (isLogEnabled(task)) {
      if (result instanceof Collection) {
        log.debug("Task " + task.id + " finished with " + ((Collection) result).size()
            + " results.");
      } else if (result instanceof Map) {
        log.debug("Task " + task.id + " finished with " + ((Map) result).size() + " results.");
      } else {
        log.debug("Task " + task.id + " finished: " + result);
      }
    }

    if (stopped) {
      log.debug("Ignoring the task result as the worker is stopped.");
    } else {
      sendResult(task, result, session.getConnection());
    }
  }

  private static void sendResult(Task task, Object result, IRestConnection conn) throws Throwable {
    // Files and part sources are posted as a "file" parameter next to taskId; any other result,
    // null included, is sent as a JSON body.
    if (result instanceof File || result instanceof PartSource) {
      Map params = new HashMap();
      params.put("taskId", new Long(task.id));
      params.put("file", result);
      conn.post(task.getReturnUrl(), params);
    } else {
      String json = JSONValue.toJSONString(result);
      conn.post(task.getReturnUrl(), task.getReturnParams(), json);
    }
  }

  private static void sendFailure(Task task, Throwable t, IRestConnection conn) {
    int code = 500;
    String body;
    // Status choice: TaskConflict gives 409, TaskError its own code, RemoteError and everything
    // else 500.
    if (t instanceof TaskConflict) {
      code = TaskConflict.STATUS;
      body = t.getMessage();
      log.debug("Task " + task.id + " failed: " + body);
    } else if (t instanceof TaskError) {
      code = ((TaskError) t).getCode();
      body = t.getMessage();
      log.debug("Task " + task.id + " failed with status " + code + ": " + body);
    } else if (t instanceof RemoteError) {
      RemoteError e = (RemoteError) t;
      body = "Executing '" + e.getURL() + "' failed with status code " + e.getStatus() + ": "
          + e.getMessage();
      log.debug("Task " + task.id + " failed as executing '" + e.getURL()
          + "' failed with status code " + e.getStatus() + ": " + e.getMessage());
    } else {
      // Unclassified failures send the full stack trace as the body.
      StringWriter sw = new StringWriter();
      PrintWriter out = new PrintWriter(sw);
      t.printStackTrace(out);
      out.flush();
      body = sw.getBuffer().toString();
      log.debug("Task " + task.id + " failed with status " + code + ":", t);
    }

    // A null message, e.g. from an exception without one, is sent as an empty body.
    if (body == null) {
      body = "";
    }
    Map params = new HashMap();
    params.put("taskId", new Long(task.id));
    params.put("code", new Integer(code));
    // The failure goes to one fixed endpoint, identified by the taskId and code parameters.
    conn.post("/commandcenter/fail", params, body);
  }

}
