/*
 * Defines a fixed set of script event types as constants, in the manner of an enum, each with its
 * canonical name, a list of alias names and a from-old-version flag. A static map built when the
 * class loads indexes the constants by canonical name, and valueOf looks names up in it. Aliases
 * are stored only for callers to read and are never consulted by the lookup; several types share
 * an alias, e.g. cleanup belongs to both BLOCKED_BEFORE_UPDATE and BEFORE_UNDEPLOY.
 */
package com.talnolio.liverebel.util.exec;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Type of an event for which scripts are executed. Each type has a name,
 * optional alias names and a flag telling whether it comes from an old version.
 */
public class ScriptEventType {

  public static final ScriptEventType INIT = new ScriptEventType("INIT", new String[] {"check-env"});

  public static final ScriptEventType CHECK = new ScriptEventType("CHECK", new String[] {"check-server"}, true);

  public static final ScriptEventType BEFORE_UPDATE = new ScriptEventType("BEFORE_UPDATE", true);

  public static final ScriptEventType BLOCKED_BEFORE_UPDATE = new ScriptEventType("BLOCKED_BEFORE_UPDATE", new String[] {"cleanup"}, true);

  public static final ScriptEventType BLOCKED_AFTER_UPDATE = new ScriptEventType("BLOCKED_AFTER_UPDATE", new String[] {"setup", "test"});

  public static final ScriptEventType AFTER_UPDATE = new ScriptEventType("AFTER_UPDATE");

  public static final ScriptEventType FINALLY = new ScriptEventType("FINALLY");

  public static final ScriptEventType FINALLY_LOCAL = new ScriptEventType("FINALLY_LOCAL");

  public static final ScriptEventType BEFORE_UNDEPLOY = new ScriptEventType("BEFORE_UNDEPLOY", new String[] {"cleanup"}, true);

  public static final ScriptEventType BEFORE_STOP = new ScriptEventType("BEFORE_STOP", true);

  public static final ScriptEventType ON_OFFLINE = new ScriptEventType("ON_OFFLINE", new String[] {"setup"});

  public static final ScriptEventType AFTER_START = new ScriptEventType("AFTER_START", new String[] {"setup-server"});

  public static final ScriptEventType AFTER_DEPLOY = new ScriptEventType("AFTER_DEPLOY", new String[] {"test"});

  private final String type;

  private final String[] aliases;

  /**
   * Set to true only for CHECK, BEFORE_UPDATE, BLOCKED_BEFORE_UPDATE, BEFORE_UNDEPLOY and
   * BEFORE_STOP.
   */
  private boolean isFromOldVersion;

  /**
   * Keyed by the upper-case canonical name; the static block below runs after the constants above
   * are created, so every value it puts is non-null.
   */
  private static Map map;

  static {
    // Each new constant has to be added here by hand, or valueOf will reject its name.
    map = new HashMap();
    map.put("INIT", INIT);
    map.put("CHECK", CHECK);
    map.put("BEFORE_UPDATE", BEFORE_UPDATE);
    map.put("BLOCKED_BEFORE_UPDATE", BLOCKED_BEFORE_UPDATE);
    map.put("BLOCKED_AFTER_UPDATE", BLOCKED_AFTER_UPDATE);
    map.put("AFTER_UPDATE", AFTER_UPDATE);
    map.put("FINALLY", FINALLY);
    map.put("FINALLY_LOCAL", FINALLY_LOCAL);
    map.put("BEFORE_UNDEPLOY", BEFORE_UNDEPLOY);
    map.put("BEFORE_STOP", BEFORE_STOP);
    map.put("ON_OFFLINE", ON_OFFLINE);
    map.put("AFTER_START", AFTER_START);
    map.put("AFTER_DEPLOY", AFTER_DEPLOY);
  }

  /**
   * The constructors are private, so the constants above are the only instances; the shorter forms
   * default to no aliases and a false flag.
   */
  private ScriptEventType(String type) {
    this(type, false);
  }

  private ScriptEventType(String type, boolean isFromOldVersion) {
    this.type = type;
    this.isFromOldVersion = isFromOldVersion;
    // A type without aliases gets an empty array rather than null, so getAliases returns null for
    // none of the constants.
    this.aliases = new String[0];
  }

  private ScriptEventType(String type, String[] aliases) {
    this(type, aliases, false);
  }

  private ScriptEventType(String type, String[] aliases, boolean isFromOldVersion) {
    this.type = type;
    this.aliases = aliases;
    this.isFromOldVersion = isFromOldVersion;
  }

  public String getType() {
    return type;
  }

  public String[] getAliases() {
    // The stored array is returned directly, not a copy.
    return aliases;
  }

  public String toString() {
    return "ScriptEventType [type=" + type + "]";
  }

  /**
   * Matching is case-insensitive, so "after_update" gives AFTER_UPDATE. Upper-casing uses the English
   * locale. Unknown names and aliases such as "cleanup" throw IllegalArgumentException.
   */
  public static ScriptEventType valueOf(String type) {
    if (type == null) {
      throw new IllegalArgumentException("Type must not be null");
    }
    type = type.toUpperCase(Locale.ENGLISH);
    ScriptEventType value = (ScriptEventType) map.get(type);
    if (value == null) {
      throw new IllegalArgumentException("Type " + type + " doesn't exist");
    }
    return value;
  }


  public boolean isFromOldVersion() {
    return isFromOldVersion;
  }

}
