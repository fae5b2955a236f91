/*
 * Writes one log line for each agent event it receives and does nothing else. Connects,
 * disconnects and application starts are logged at info level. Updates, routing changes, request
 * blocking and log file events are logged at debug level. The @NoTransaction mark tells Play not
 * to open a JPA transaction around these calls, which only log and never touch the database.
 */
package controllers.util;

import bus.task.AgentInfo;
import bus.task.ApplicationInfo;
import bus.task.DaemonInfo;
import bus.task.LogFileInfo;

import play.Logger;
import play.db.jpa.NoTransaction;

/**
 * Logs all agent and daemon events it receives.
 */
@NoTransaction
public class LoggingAgentListener implements AgentListener {
    public void onDaemonConnect(DaemonInfo info) throws Exception {
        // The daemon's own id is logged, not the agent id it belongs to.
        Logger.info("Daemon %s connected.", info.id);
    }

    public void onDaemonDisconnect(String id) throws Exception {
        Logger.info("Daemon %s disconnected.", id);
    }

    public void onDaemonUpdate(DaemonInfo info) throws Exception {
        // The whole info object is appended through its string form, so the detail shown depends
        // on DaemonInfo's toString.
        Logger.debug("Daemon %s updated: %s", info.id, info);
    }

    public void blockRequestsComplete(String id) throws Exception {
        // Only the id the event carries is logged, with no check of the daemon's state.
        Logger.debug("Daemon %s has blocked all requests/sockets.", id);
    }

    public void allSessionsAreRouted(String id) throws Exception {
        Logger.debug("Daemon %s is now routing all sessions.", id);
    }

    public void noSessionsAreRouted(String id) throws Exception {
        Logger.debug("Daemon %s is now routing no sessions.", id);
    }

    public void onAgentConnect(AgentInfo info) throws Exception {
        // Logged at info level, like disconnects, so the connection lifecycle is visible without
        // debug logging.
        Logger.info("Agent %s connected.", info.id);
    }

    public void onAgentDisconnect(String id) throws Exception {
        Logger.info("Agent %s disconnected.", id);
    }

    public void onAgentUpdate(AgentInfo info) throws Exception {
        // Updates can be frequent, so they are kept at debug level with the full info object.
        Logger.debug("Agent %s updated: %s", info.id, info);
    }

    public void onApplicationStart(String agentId, ApplicationInfo info) throws Exception {
        // Only the application id is logged here, not the rest of the ApplicationInfo.
        Logger.info("Application %s started on %s.", info.id, agentId);
    }

    public void onApplicationUpdate(String agentId, ApplicationInfo info) throws Exception {
        Logger.debug("Application %s updated on %s.", info.id, agentId);
    }

    public void onLogFileStart(String agentId, LogFileInfo info) throws Exception {
        // The LogFileInfo is logged through its string form, not just its id.
        Logger.debug("Started log file %s on %s.", info, agentId);
    }

    public void onLogFileFinish(String agentId, LogFileInfo info) throws Exception {
        Logger.debug("Finished log file %s on %s.", info, agentId);
    }
}
