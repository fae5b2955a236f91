/*
 * Holds one command request parsed from a JSON object. The keys "taskId" and "command" are
 * required and stored in their own fields, and every other key becomes a parameter. The task also
 * builds the reply paths and the id parameters used when posting results.
 */
package com.talnolio.liverebel.common.remote.commands;

import com.talnolio.bundled.org.json.simple.JSONObject;
import com.talnolio.javarebel.PathUtil;

import java.util.HashMap;
import java.util.Map;

public class Task {

  public final long taskId;
  public final String command;
  public final Map parameters;

  public Task(JSONObject json) {
    // A missing key throws MissingParameterException. A taskId that is not a Long fails the cast
    // with ClassCastException.
    this.taskId = ((Long)getRequiredValue(json, "taskId")).longValue();
    this.command = (String) getRequiredValue(json, "command");
    parameters = new HashMap();
    // Copying everything and then removing the two fixed keys leaves only the extra keys in
    // parameters.
    parameters.putAll(json);
    parameters.remove("taskId");
    parameters.remove("command");
  }

  public String getReturnPath() {
    return buildPath("return");
  }

  public String buildPath(String suffix) {
    // The path is "/commandcenter/" followed by the suffix, then whatever PathUtil.toPathSuffix
    // returns for the command.
    return new StringBuffer().append("/commandcenter/").append(suffix).append(PathUtil.toPathSuffix(this.command)).toString();
  }

  public Map getIdParameters() {
    Map parameters = new HashMap();
    parameters.put("taskId", new Long(this.taskId));
    return parameters;
  }

  private Object getRequiredValue(JSONObject json, String key) {
    Object result = json.get(key);
    if (result == null) {
      throw new MissingParameterException(new StringBuffer().append("Mssing '").append(key).append("'").toString());
    }
    return result;
  }
}
