/*
 * Runs the steps of version activation on behalf of remote tasks. Each public method reads appId
 * from the task parameters, and verId where the step needs it. It resolves the application through
 * ApplicationRegistry, takes its ActivationHandler, runs the handler step into a fresh ResultMap
 * and returns that map as a plain Map. The methods hold no state between calls, and each call
 * builds its own ResultMap.
 */
package com.talnolio.javarebel;

import com.talnolio.liverebel.common.remote.commands.TaskConflict;
import com.talnolio.liverebel.common.remote.commands.Task;

import java.util.Map;

/**
 * Remote steps of version activation. Handler IllegalArgumentException and IllegalStateException
 * become TaskConflict.
 */
class ActivationCommands {

  /**
   * Needs appId and verId. An application without an activation handler is treated as unknown.
   */
  public static Object prepare(Task task) {
    // The casts throw ClassCastException, not TaskConflict, if a parameter is present but is not a
    // String.
    String appId = (String) task.params.get("appId");
    String verId = (String) task.params.get("verId");

    // appId is checked first, so a task missing both ids reports only the missing application id.
    if(appId == null) {
      throw new TaskConflict("Application id must be provided.");
    } else if(verId == null) {
      throw new TaskConflict("Application version must be provided.");
    } 

    RebelApplication app = ApplicationRegistry.findApplication(appId);
    // A registered application whose getActivation returns null gets the same unknown-application
    // conflict as an id that is not registered.
    ActivationHandler handler = app == null ? null : app.getActivation();

    if (handler == null) {
      throw new TaskConflict("Unknown application '" + appId + "' for preparing (version '" + verId + "').");
    }
   
    // Collects the handler's results, which are returned as a plain map.
    ResultMap map = new ResultMap();
    try {
      // The whole params map is passed on, so the handler can read parameters beyond appId and
      // verId; the boolean returned by prepare is ignored here, unlike in update.
      handler.prepare(verId, map, task.params);
    } catch (IllegalArgumentException e) {
      // Only the message survives; the cause and its stack trace are dropped, and other runtime
      // exceptions propagate unchanged.
      throw new TaskConflict(e.getMessage());
    } catch (IllegalStateException e) {
      throw new TaskConflict(e.getMessage());
    }

    return map.toMap();
  }

  /**
   * Runs the activate step and returns the collected results only, without application info.
   */
  public static Object activate(Task task) {
    String appId = (String) task.params.get("appId");

    if (appId == null) {
      throw new TaskConflict("Application id must be provided.");
    } 

    RebelApplication app = ApplicationRegistry.findApplication(appId);
    ActivationHandler handler = app == null ? null : app.getActivation();

    if (handler == null) {
      throw new TaskConflict("Unknown application '" + appId + "' for activating.");
    }
   
    ResultMap map = new ResultMap();
    try {
      // The boolean result of activate is not checked; the map is returned with whatever the
      // handler wrote.
      handler.activate(map);
    } catch (IllegalArgumentException e) {
      throw new TaskConflict(e.getMessage());
    } catch (IllegalStateException e) {
      throw new TaskConflict(e.getMessage());
    }

    return map.toMap();
  }

  /**
   * The result includes application info under "info" after the step.
   */
  public static Object finish(Task task) {
    String appId = (String) task.params.get("appId");

    if (appId == null) {
      throw new TaskConflict("Application id must be provided.");
    } 

    RebelApplication app = ApplicationRegistry.findApplication(appId);
    ActivationHandler handler = app == null ? null : app.getActivation();

    if (handler == null) {
      throw new TaskConflict("Unknown application '" + appId + "' for finishing activation.");
    }
   
    ResultMap map = new ResultMap();
    try {
      handler.finish(map);
    } catch (IllegalArgumentException e) {
      throw new TaskConflict(e.getMessage());
    } catch (IllegalStateException e) {
      throw new TaskConflict(e.getMessage());
    }

    Map result = map.toMap();
    // Info is taken after the step, so it reflects the state after finish, and Map.put replaces
    // any "info" entry the handler wrote.
    result.put("info", ApplicationInfos.getInfo(handler));

    return result;
  }

  /**
   * Like finish, the result includes application info under "info".
   */
  public static Object undo(Task task) {
    String appId = (String) task.params.get("appId");

    if (appId == null) {
      throw new TaskConflict("Application id must be provided.");
    }

    RebelApplication app = ApplicationRegistry.findApplication(appId);
    ActivationHandler handler = app == null ? null : app.getActivation();

    if (handler == null) {
      throw new TaskConflict("Unknown application '" + appId + "' for undoing activation.");
    }

    ResultMap map = new ResultMap();
    try {
      handler.undo(map);
    } catch (IllegalArgumentException e) {
      throw new TaskConflict(e.getMessage());
    } catch (IllegalStateException e) {
      throw new TaskConflict(e.getMessage());
    }

    Map result = map.toMap();
    // As in finish, the info reflects the application after undo has run.
    result.put("info", ApplicationInfos.getInfo(handler));

    return result;
  }

  /**
   * Runs prepare, activate and finish in one call. Each step runs only if the previous one
   * returned true, and all steps write into the same result map.
   */
  public static Object update(Task task) {
    String appId = (String) task.params.get("appId");
    String verId = (String) task.params.get("verId");

    if (appId == null) {
      throw new TaskConflict("Application id must be provided.");
    } else if (verId == null) {
      throw new TaskConflict("Application version must be provided.");
    }

    RebelApplication app = ApplicationRegistry.findApplication(appId);
    ActivationHandler handler = app == null ? null : app.getActivation();

    if (handler == null) {
      throw new TaskConflict("Unknown application '" + appId + "' for updating (version '" + verId + "').");
    }
   
    ResultMap map = new ResultMap();
    try {
      // For example, if prepare returns false, neither activate nor finish runs, and the result
      // holds only what prepare wrote, plus "info".
      if (handler.prepare(verId, map, task.params)) {
        if (handler.activate(map)) {
          handler.finish(map);
        }
      }
    } catch (IllegalArgumentException e) {
      throw new TaskConflict(e.getMessage());
    } catch (IllegalStateException e) {
      throw new TaskConflict(e.getMessage());
    }

    Map result = map.toMap();
    // Info is added even when the chain stopped early, so callers can see the resulting
    // application state.
    result.put("info", ApplicationInfos.getInfo(handler));
    return result;
  }
}
