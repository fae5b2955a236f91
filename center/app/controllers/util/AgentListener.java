/*
 * Declares the events reported about remote daemons and agents: connect, update and disconnect;
 * request blocking and session routing per URL; application start and update; and log file start
 * and finish. AgentListenerManager implements it through a proxy that forwards each call to
 * registered listeners, and AgentAdapter supplies empty defaults.
 */
package controllers.util;

import bus.task.AgentInfo;
import bus.task.ApplicationInfo;
import bus.task.DaemonInfo;
import bus.task.LogFileInfo;

public interface AgentListener {

  void onDaemonConnect(DaemonInfo daemonInfo) throws Exception;
  
  void onDaemonUpdate(DaemonInfo daemonInfo) throws Exception;
  
  void onDaemonDisconnect(String daemonId) throws Exception;
  
  void blockRequestsComplete(String url) throws Exception;
  
  void allSessionsAreRouted(String url) throws Exception;
  
  void noSessionsAreRouted(String url) throws Exception;

  void onAgentConnect(AgentInfo agentInfo) throws Exception;
  
  void onAgentUpdate(AgentInfo agentInfo) throws Exception;
  
  void onAgentDisconnect(String id) throws Exception;
  
  void onApplicationStart(String agentId, ApplicationInfo applicationInfo) throws Exception;
  
  void onApplicationUpdate(String agentId, ApplicationInfo applicationInfo) throws Exception;

  void onLogFileStart(String agentId, LogFileInfo logFileInfo) throws Exception;
  
  void onLogFileFinish(String agentId, LogFileInfo logFileInfo) throws Exception;

}
