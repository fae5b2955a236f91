/*
 * Handlers for agent-level remote tasks: reporting the version and the process environment,
 * setting the failover address on the remote session, and replacing the agent with a copy fetched
 * over the session's connection. The update handler downloads into a temporary file, installs from
 * it, then deletes it whether or not the install succeeded.
 */
package com.talnolio.javarebel;

import com.talnolio.liverebel.common.remote.commands.Task;
import com.talnolio.liverebel.common.remote.IRemoteSession;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

class AgentCommands {

  private static final Logger log = LoggerFactory.getInstance().prefix("LiveRebel: ");

  /**
   * Null when no specification version is declared.
   */
  public static String getVersion() {
    return AgentInfo.getVersion();
  }
  
  /**
   * Returns the live environment map from System.getenv, which is unmodifiable.
   */
  public static Object getSystemEnvironment() {
    return System.getenv();
  }

  public static void setFailoverUrl(Task task, IRemoteSession context) throws Exception {
    String urlSpec = (String) task.params.get("url");
    // A missing url parameter passes null to the session; a malformed one throws
    // URISyntaxException out of the handler.
    context.setFailoverUrl(urlSpec == null ? null : new URI(urlSpec));
  }

  public static void updateAgent(Task task, IRemoteSession context) throws Exception {
    String version = (String) task.params.get("version");

    File file = null;
    try {
      file = TempFiles.create("agentUpload");
      log.log("Saving response to '" + file + "'...");
      BufferedOutputStream os = null;
      try {
        os = new BufferedOutputStream(new FileOutputStream(file));
        context.getConnection().get(task.getUrlFor("get"), task.getReturnParams(), os);
      }
      finally {
        // The stream is closed here, before install reads the file, so all buffered bytes are
        // written first.
        StreamUtils.close(os);
      }
      log.log("Response saved to file '" + file + "'.");
      
      AgentInstaller.install(file, version);
      log.echo();
      log.echo("Received " + AgentInfo.getProductName() + " " + version + " from the Command Center.");
      log.echo("The update takes effect after your restart the server.");
      log.echo();
    }
    finally {
      FileCleaner.delete(file);
    }
  }
}
