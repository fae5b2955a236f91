package controllers;

import controllers.util.AgentJarPlugin;
import controllers.util.At;
import controllers.util.Tab;

import models.Server;

import org.apache.commons.lang.StringUtils;

import play.db.jpa.Transactional;

@At(Tab.APPLICATIONS)
@Transactional(readOnly = true)
public class ServerAdd extends BaseController {

  private static final String SERVERS_COUNT = "serversCount";

  public static void index() {
    step1(null);
  }

  public static void step1(String defaultPlatform) {
    String agentInstallerUrl = AgentJarPlugin.getAgentInstallerUrl();
    // Flash holds this count only into the next request, where added() compares it.
    flash.put(SERVERS_COUNT, Server.count());
    render(agentInstallerUrl, defaultPlatform);
  }

  public static void step2() {
    // The count that step1 stored is read by added(), the request after this one.
    flash.keep(SERVERS_COUNT);
    render();
  }

  public static void added() {
    // Server count stored in step1 tells whether a new server has registered since
    String serverCountBeforeStr = flash.get(SERVERS_COUNT);
    // Blank if step1 was not the previous request; then no message is shown.
    if (StringUtils.isNotBlank(serverCountBeforeStr)) {
      long serversCountBefore = Long.valueOf(serverCountBeforeStr);
      long serversCount = Server.count();
      // Only a rise counts, so 3 before and 4 now shows success.
      if (serversCount > serversCountBefore) {
        flash.success("Server successfully added");
      }
    }
    Servers.index(null);
  }

}
