/*
 * After each action whose request format is json, logs the action name, path and response body at
 * debug level, except for the actions in EXCLUDED_ACTIONS.
 */
package controllers.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import play.Logger;
import play.PlayPlugin;
import play.mvc.Http;

import util.StringUtil;

public class JsonDebugPlugin extends PlayPlugin {
  
  private static final Set<String> EXCLUDED_ACTIONS = new HashSet<String>(Arrays.asList(
    "Applications.getStatus",
    "Servers.getStatus",
    "Activation.status",
    "Activation.getDiffItems",
    "ServerLogs.pollUpdates"
  ));

  @Override
  public void afterActionInvocation() {
    Http.Request request = Http.Request.current();
    if (request != null && "json".equals(request.format) && !EXCLUDED_ACTIONS.contains(request.action)) {
      Http.Response response = Http.Response.current();
      // Reads the bytes already written to the response buffer and decodes them as UTF-8.
      String jsonResponse = StringUtil.utf8String(response.out.toByteArray());
      Logger.debug("%s (%s) %s", request.action, request.path, jsonResponse);
    }
  }
  
}
