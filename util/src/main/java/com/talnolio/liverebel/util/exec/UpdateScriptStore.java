package com.talnolio.liverebel.util.exec;

import java.util.Collection;

/**
 * The Scripts of an update, by event type, either global or run on each server.
 */
public interface UpdateScriptStore {

  /**
   * @return the Scripts to run for the event, never null
   */
  Collection getScripts(ScriptEventType type, boolean global);

  /**
   * @return the Scripts that undo those of getScripts, never null
   */
  Collection getUndoScripts(ScriptEventType type, boolean global);

  String getDescription();
}
