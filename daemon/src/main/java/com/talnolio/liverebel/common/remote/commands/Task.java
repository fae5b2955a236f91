/*
 * Parses one command JSON object into a task id, command name and the remaining parameters, and
 * builds the command-center URLs and parameters used to reply for it.
 */
package com.talnolio.liverebel.common.remote.commands;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;

public class Task {
  public final long id;
  public final String command;
  public final Map params;
  
  public Task(JSONObject cmd) {
    // taskId must be present and a Long, otherwise InvalidTaskException or ClassCastException is
    // thrown.
    id = ((Long) require(cmd, "taskId")).longValue();
    command = (String) require(cmd, "command");
    params = new HashMap();
    params.putAll(cmd);
    params.remove("taskId");
    params.remove("command");
  }
  
  public String getReturnUrl() {
    return getUrlFor("return");
  }
  
  /**
   * The command is capitalized and appended, e.g. operation "return" with command "deploy" gives
   * "/commandcenter/returnDeploy".
   */
  public String getUrlFor(String operation) {
    return "/commandcenter/" + operation + StringUtils.capitalize(command);
  }
  
  public Map getReturnParams() {
    Map result = new HashMap();
    result.put("taskId", new Long(id));
    return result;
  }

  private Object require(JSONObject cmd, String key) {
    Object result = cmd.get(key);
    if (result == null) {
      throw new InvalidTaskException("Mssing '" + key + "'");
    }
    return result;
  }
}
