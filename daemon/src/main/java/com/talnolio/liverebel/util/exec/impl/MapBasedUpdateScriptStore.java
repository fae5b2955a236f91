package com.talnolio.liverebel.util.exec.impl;

import com.talnolio.liverebel.util.exec.Script;
import com.talnolio.liverebel.util.exec.ScriptEventType;
import com.talnolio.liverebel.util.exec.UpdateScriptStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Uses ScriptEventType as key of a map and the value is a list of scripts
 * to be executed.  Both global and local scripts are kept in the separate maps.
 */
public class MapBasedUpdateScriptStore implements UpdateScriptStore {
  /**
   * Separate maps for global and server scripts and their undos. Lists keep insertion order, which
   * is the order scripts are returned.
   */
  private Map<ScriptEventType, List<Script>> globalEvents;
  private Map<ScriptEventType, List<Script>> globalUndoEvents;
  private Map<ScriptEventType, List<Script>> serverEvents;
  private Map<ScriptEventType, List<Script>> serverUndoEvents;
  
  private String description;
  
  public MapBasedUpdateScriptStore() {
    globalEvents = new HashMap<ScriptEventType, List<Script>>();
    serverEvents = new HashMap<ScriptEventType, List<Script>>();
    globalUndoEvents = new HashMap<ScriptEventType, List<Script>>();
    serverUndoEvents = new HashMap<ScriptEventType, List<Script>>();
  }
  
  /**
   * The given maps are stored as-is, not copied, so later addScript calls also change the caller's
   * maps. The undo maps start empty.
   */
  public MapBasedUpdateScriptStore(Map<ScriptEventType, List<Script>> globalEvents, Map<ScriptEventType, List<Script>> serverEvents) {
    this.globalEvents = globalEvents;
    this.serverEvents = serverEvents;
    this.globalUndoEvents = new HashMap<ScriptEventType, List<Script>>();
    this.serverUndoEvents = new HashMap<ScriptEventType, List<Script>>();
  }
  
  /**
   * addScript(type, script, true)
   */
  public void addScript(ScriptEventType type, Script script) {
    // Defaults to global.
    addScript(type, script, true);
  }
  
  /**
   * addScript(type, script, null, global)
   */
  public void addScript(ScriptEventType type, Script script, boolean global) {
    // No undo script is recorded by this overload.
    Map<ScriptEventType, List<Script>> events = (global ? globalEvents : serverEvents);
    
    // Duplicates are kept: adding the same script twice lists it twice.
    if(events.containsKey(type)) {
      events.get(type).add(script);
    }
    else {
      List<Script> scriptList = new ArrayList<Script>();
      scriptList.add(script);
      events.put(type, scriptList);
    }
  }
  
  /**
   * Adds a script and, if given, its undo script.
   */
  public void addScript(ScriptEventType type, Script script, Script undo, boolean global) {
    Map<ScriptEventType, List<Script>> events = (global ? globalEvents : serverEvents);
    
    // normal script
    if(events.containsKey(type)) {
      events.get(type).add(script);
    }
    else {
      List<Script> scriptList = new ArrayList<Script>();
      scriptList.add(script);
      events.put(type, scriptList);
    }
    
    // undo script
    if(undo != null) {
      Map<ScriptEventType, List<Script>> undos = (global ? globalUndoEvents : serverUndoEvents);
      
      if(undos.containsKey(type)) {
        undos.get(type).add(undo);
      }
      else {
        List<Script> scriptList = new ArrayList<Script>();
        scriptList.add(undo);
        undos.put(type, scriptList);
      }
    }
  }
  
  /**
   * Return collection of scripts or empty list when nothing found.
   */
  public Collection getScripts(ScriptEventType type, boolean global) {
    List<Script> scripts = null;  

    if(global) {
      scripts = globalEvents.get(type);
    }
    else {
      scripts = serverEvents.get(type);
    }

    // The stored list itself is returned, so caller changes alter the store. The empty fallback is
    // a fresh list that is not stored.
    return (scripts != null ? scripts : new LinkedList<Script>());
  }

  /**
   * Return collection of undo scripts or empty list when nothing found.
   */
  public Collection getUndoScripts(ScriptEventType type, boolean global) {
    List<Script> scripts = null;  

    if(global) {
      scripts = globalUndoEvents.get(type);
    }
    else {
      scripts = serverUndoEvents.get(type);
    }

    return (scripts != null ? scripts : new LinkedList<Script>());
  }

  /**
   * Set description of this script store.
   */
  public void setDescription(String description) {
    this.description = description;
  }
  
  /**
   * Return description of where or how these scripts are defined.
   */
  public String getDescription() {
    return description;
  }
  
  public String toString() {
    // Cut to the first 140 characters; a null description shows as "null".
    String shown = (description != null && description.length() > 140 ? description.substring(0, 140) : description);
    return "MapBasedScriptStore: " + shown + "...";    
  }
}
