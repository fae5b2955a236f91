/*
 * Holds scripts in memory in four maps: global or server scope, each in a normal and an undo form.
 * Each map is keyed by ScriptEventType, and each value is a List of Scripts in the order they were
 * added. The add methods create a list on the first script for a type and append after that. The
 * getters return the stored list itself, or a new empty list when the type has none.
 */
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

public class MapBasedUpdateScriptStore implements UpdateScriptStore {

	private Map globalEvents;
	private Map globalUndoEvents;
	private Map serverEvents;
	private Map serverUndoEvents;
	private String description;

	public MapBasedUpdateScriptStore() {
		globalEvents = new HashMap();
		globalUndoEvents = new HashMap();
		serverEvents = new HashMap();
		serverUndoEvents = new HashMap();
	}

	/**
	 * The given maps are used as passed, not copied; their values must be Lists, or the add and
	 * get methods throw ClassCastException. The undo maps start empty.
	 */
	public MapBasedUpdateScriptStore(Map globalEvents, Map serverEvents) {
		this.globalEvents = globalEvents;
		this.globalUndoEvents = new HashMap();
		this.serverEvents = serverEvents;
		this.serverUndoEvents = new HashMap();

	}

	public void addScript(ScriptEventType type, Script script) {
		// Without a scope flag, a script is stored as global.
		addScript(type, script, true);
	}

	public void addScript(ScriptEventType type, Script script, boolean global) {
		Map events = global ? globalEvents : serverEvents;
		if (events.containsKey(type)) {
			( (List) events.get(type)).add(script);
		} else {
			List scriptList = new ArrayList();
			scriptList.add(script);
			events.put(type, scriptList);
		}
	}

	public void addScript(ScriptEventType type, Script script, Script undo, boolean global) {
		Map events = global ? globalEvents : serverEvents;
		if (events.containsKey(type)) {
			( (List) events.get(type)).add(script);
		} else {
			List scriptList = new ArrayList();
			scriptList.add(script);
			events.put(type, scriptList);
		}
		// A null undo adds only the forward script, so the forward and undo lists for a type can
		// differ in length.
		if (undo != null) {
			Map undos = global ? globalUndoEvents : serverUndoEvents;
			if (undos.containsKey(type)) {
				( (List) undos.get(type)).add(undo);
			} else {
				List scriptList = new ArrayList();
				scriptList.add(undo);
				undos.put(type, scriptList);
			}
		}
	}

	public Collection getScripts(ScriptEventType type, boolean global) {
		List scripts = null;
		if (global) {
			scripts = (List) globalEvents.get(type);
		} else {
			scripts = (List) serverEvents.get(type);
		}
		// The returned list is the stored one, so a caller that changes it also changes this
		// store.
		return scripts != null ? scripts : new LinkedList();
	}

	public Collection getUndoScripts(ScriptEventType type, boolean global) {
		List scripts = null;
		if (global) {
			scripts = (List) globalUndoEvents.get(type);
		} else {
			scripts = (List) serverUndoEvents.get(type);
		}
		return scripts != null ? scripts : new LinkedList();
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		// Stays null until setDescription is called.
		return description;
	}

	public String toString() {
		// The undo maps are not included.
		return "MapBasedScriptStore globalEvents = " + globalEvents.keySet() + ", onServer = " + serverEvents.keySet();
	}

}
