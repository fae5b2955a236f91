/*
 * Turns a JSON script store description, given as text or as a file, into a
 * MapBasedUpdateScriptStore. The static parse methods create an instance and call init, which
 * reads the "global" array and then the "onServer" array. Each array goes to
 * consumeScriptDescriptions with a flag telling the store which section the entries belong to.
 * Every element yields one primary Script, plus an undo Script when an "undoscript" object is
 * present, both built by makeScript from a type, an entry and an optional timeout. Failures
 * surface as IllegalArgumentException, and the raw text is set on the store only after parsing
 * succeeds.
 */
package com.talnolio.liverebel.util.exec.impl;

import com.talnolio.liverebel.util.exec.Script;
import com.talnolio.liverebel.util.exec.ScriptEventType;
import com.talnolio.liverebel.util.exec.ScriptSource;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that can parse text into MapBasedUpdateScriptStores.
 *
 * Creates scripts following this description:
 *
 * <pre>
 *   {
 * 	"global" : [
 * 		{
 * 			"event" : "pre_start",
 * 			"script" : {
 * 				"type" : "inlined",
 * 				"entry" : "echo there"
 * 		}},
 * 		{
 * 			"event" : "post_start",
 * 			"script" : {
 * 				"type" : "inlined",
 * 				"entry" : "echo there"
 * 		}}
 *      ],
 *      "onServer" : [
 * 		{
 * 			"event" : "post_deploy",
 * 			"script" : {
 * 				"type" : "inlined",
 * 				"entry" : "echo there"
 * 		}}
 *      ]
 *   }
 * </pre>
 *
 * "script" can also be of types "file" and "archive" following the same structure (see below)
 *
 * For file scripts:
 *
 * <pre>
 *      "script" : {
 * 		"type" : "file",
 * 		"entry" : "directly/at/me/bat"
 *      }
 * </pre>
 *
 * Archive scripts:
 *
 * <pre>
 *      "script" : {
 * 		"type" : "archive",
 * 		"entry" : "i/want/to/deploy/or/have/started/me.war/B!/thing/im/executing.sh"
 *      }
 * </pre>
 *
 * Inline scripts (the timeout catered for)
 *
 * <pre>
 * 	 undo scripts can only be used if a primary script is being used
 *      "script" : {
 * 		"type" : "inlined",
 * 		"entry" : "echo "
 * 		"timeout" : "200"
 * 	},
 * 	"undoscript" : {
 * 		"type" : "inlined",
 * 		"entry" : "echo "
 * 		"timeout" : "400"
 * 	}
 * </pre>
 *
 * Of course if timeout is missing, script's timeout defaults to 0.
 *
 *
 */
public class UpdateScriptStoreDescription {
  private static final Logger log = LoggerFactory.getLogger(UpdateScriptStoreDescription.class);

  private static final String GLOBAL_KEY = "global";
  private static final String ON_SERVER_KEY = "onServer";

  private static final String EVENT_KEY = "event";

  private static final String UNDOSCRIPT_KEY = "undoscript";

  private static final String SCRIPT_KEY = "script";
  private static final String SCRIPT_TIMEOUT_KEY = "timeout";
  private static final String SCRIPT_ENTRY_KEY = "entry";
  private static final String SCRIPT_TYPE_KEY = "type";

  private static final String TYPE_INLINE = "inlined";
  private static final String TYPE_ARCHIVE = "archive";
  private static final String TYPE_FILE = "file";

  public static final String ARCHIVE_URL_SEPARATOR = "!/";

  /**
   * Rejects a missing file up front. The one-argument readFileToString decodes the file with the
   * platform default charset.
   */
  public static MapBasedUpdateScriptStore parse(File f) throws IOException{
    if(!f.exists()){
      throw new IllegalArgumentException("File " + f + " doesn't exist");
    }
    String content = FileUtils.readFileToString(f);
    return parse(content);
  }
  public static MapBasedUpdateScriptStore parse(String content){
    UpdateScriptStoreDescription desc = new UpdateScriptStoreDescription();
    return desc.init(content);
  }

  /**
   * Every exception in the try block is rewrapped into one IllegalArgumentException that quotes
   * the whole input, including the IllegalArgumentExceptions thrown by the helpers. Either
   * top-level key may be absent; an object with neither key yields an empty store.
   */
  private MapBasedUpdateScriptStore init(String desc){
    MapBasedUpdateScriptStore store = new MapBasedUpdateScriptStore();
    try {
      JSONObject object = (JSONObject) JSONValue.parse(desc);
      if(object == null){
        throw new IllegalArgumentException("String '" + desc + "' is not a valid script store description");
      }

      // A value that is not a JSON array makes this cast fail, which ends as the
      // IllegalArgumentException thrown by the catch below.
      JSONArray global = (JSONArray)object.get(GLOBAL_KEY);
      if(global != null)
        consumeScriptDescriptions(store, global.iterator(), true);

      JSONArray serverSide = (JSONArray)object.get(ON_SERVER_KEY);
      if(serverSide != null)
        consumeScriptDescriptions(store, serverSide.iterator(), false);
    } catch (Exception e) {
      throw new IllegalArgumentException("String '" + desc + "' is not a valid script store description", e);
    }
    store.setDescription(desc);
    return store;
  }

  /**
   * Each element must be an object with an "event" naming a ScriptEventType and a "script" object.
   * A missing "script" raises NullPointerException here, which init rewraps.
   */
  private void consumeScriptDescriptions(MapBasedUpdateScriptStore store, Iterator iterator, boolean global){
    while(iterator.hasNext()){
      JSONObject eventDesc = (JSONObject)iterator.next();
      String event = (String)eventDesc.get(EVENT_KEY);
      if(event == null)
        throw new IllegalArgumentException("Event field cannot be null");

      // Upper-cases with a fixed English locale, so "pre_start" maps to PRE_START whatever the
      // default locale is. An unknown name makes valueOf throw IllegalArgumentException.
      ScriptEventType type = ScriptEventType.valueOf(event.toUpperCase(Locale.ENGLISH));

      JSONObject scriptDesc = (JSONObject) eventDesc.get(SCRIPT_KEY);
      String source = (String) scriptDesc.get(SCRIPT_TYPE_KEY);
      String entry = (String) scriptDesc.get(SCRIPT_ENTRY_KEY);
      // Values are cast to String, so a timeout written as the JSON number 200 instead of "200"
      // fails here with ClassCastException.
      String timeout = (String) scriptDesc.get(SCRIPT_TIMEOUT_KEY);

      JSONObject undoDesc = (JSONObject) eventDesc.get(UNDOSCRIPT_KEY);
      // Without an undo object the single-script addScript overload is used; with one, both
      // scripts are registered together for the same event.
      if(undoDesc == null){
        store.addScript(type, makeScript(source, entry, timeout), global);
      } else {
        String undoSource = (String) undoDesc.get(SCRIPT_TYPE_KEY);
        String undoEntry = (String) undoDesc.get(SCRIPT_ENTRY_KEY);
        String undoTimeout = (String) undoDesc.get(SCRIPT_TIMEOUT_KEY);

        store.addScript(type, makeScript(source, entry, timeout), makeScript(undoSource, undoEntry, undoTimeout), global);
      }
    }
  }

  /**
   * Builds one Script named "script" whose source is chosen by type, matched case-insensitively. A
   * null or unrecognized type leaves scriptSource null and is rejected below.
   */
  private Script makeScript(String source, String entry, String timeoutString) {
    long timeout = 0;
    // A null or empty timeout leaves 0. Any other text must parse as a long, e.g. "200" gives 200.
    if (timeoutString != null && !timeoutString.isEmpty()) {
      try {
        timeout = Long.parseLong(timeoutString);
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("Cannot make a script, timeout " + timeoutString + " is not a number.", e);
      }
    }
    ScriptSource scriptSource = null;
    if(TYPE_INLINE.equalsIgnoreCase(source)){
      scriptSource = new StringScriptSource(entry);
    } else if(TYPE_ARCHIVE.equalsIgnoreCase(source)){
      // Splits at the first "!/": "app/me.war!/bin/run.sh" gives archive file "app/me.war" and
      // entry path "bin/run.sh". A null entry throws NullPointerException here.
      int separatorIdx = entry.indexOf(ARCHIVE_URL_SEPARATOR);
      if(separatorIdx < 0){
        throw new IllegalArgumentException("archive type scripts want entry like: 'path/to/archive" + ARCHIVE_URL_SEPARATOR + "path/to/entry', note '" + ARCHIVE_URL_SEPARATOR + "'");
      }
      String filePath = entry.substring(0, separatorIdx);
      String entryPath = entry.substring(separatorIdx + ARCHIVE_URL_SEPARATOR.length());

      scriptSource = new ArchiveEntryScriptSource(new File(filePath), entryPath);
    } else if(TYPE_FILE.equalsIgnoreCase(source)){
      scriptSource = new FileScriptSource(new File(entry));
    }
    if(scriptSource == null)
      throw new IllegalArgumentException("Script source type " + source + " is not supported");
    return new Script("script", scriptSource, timeout);
  }
}
