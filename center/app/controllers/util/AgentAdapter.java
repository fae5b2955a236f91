/*
 * Gives every AgentListener callback an empty body, so a listener can extend this class and
 * override only the events it cares about while all other events are ignored.
 */
package controllers.util;

import bus.task.AgentInfo;
import bus.task.ApplicationInfo;
import bus.task.DaemonInfo;
import bus.task.LogFileInfo;

/**
 * Each method ignores its arguments and returns normally, so an unhandled event costs nothing
 * during dispatch by AgentListenerManager.
 */
public class AgentAdapter implements AgentListener {

  public void onDaemonConnect(DaemonInfo daemonInfo) throws Exception {
  }

  public void onDaemonUpdate(DaemonInfo daemonInfo) throws Exception {
  }

  public void onDaemonDisconnect(String daemonId) throws Exception {
  }

  public void blockRequestsComplete(String url) throws Exception {
  }
  
  public void allSessionsAreRouted(String url) throws Exception {
  }
  
  public void noSessionsAreRouted(String url) throws Exception {
  }
  
  public void onAgentConnect(AgentInfo agentInfo) throws Exception {
  }
  
  public void onAgentDisconnect(String id) throws Exception {
  }

  public void onAgentUpdate(AgentInfo agentInfo) throws Exception {
  }

  public void onApplicationStart(String applicationAlias, ApplicationInfo app) throws Exception {
  }

  public void onApplicationUpdate(String applicationAlias, ApplicationInfo app) throws Exception {
  }

  public void onLogFileStart(String alias, LogFileInfo logFile) throws Exception {
  }

  public void onLogFileFinish(String alias, LogFileInfo logFile) throws Exception {
  }

}
