/*
 * Exposes HTTP actions that agents call to report their state. Each body-carrying action parses
 * the request JSON into a typed info object and forwards it to the listener returned by
 * AgentListenerManager.getSyncInstance(). The check interceptor runs before every action but
 * getRebelProperties, so AgentManager.assumeOnline sees the agentId before any listener call.
 * Three bodiless actions convert the raw id through AgentManager.getAgentId before forwarding,
 * while the application and log-file actions pass the raw string.
 */
package controllers;

import bus.task.AgentInfo;
import bus.task.AgentManager;
import bus.task.ApplicationInfo;
import bus.task.DaemonInfo;
import bus.task.LogFileInfo;

import com.google.gson.reflect.TypeToken;

import controllers.util.AgentListenerManager;

import models.AgentProperties;

import play.Logger;
import play.db.jpa.NoTransaction;
import play.mvc.Before;

/**
 * Play opens no JPA transaction around these actions.
 */
@NoTransaction
public class ComSatStation extends CommandSupport {

    // Every action except the properties fetch requires the calling agent to be online
    @Before(unless = { "getRebelProperties" })
    public static void check(String agentId) {
        // Runs before the action body, so a rejected agent never reaches parsing or the listener.
        AgentManager.assumeOnline(agentId);
    }

    public static void getRebelProperties(String agentId) throws Exception {
        Logger.trace("Got getRebelProperties agentId = %s", agentId);
        // Reachable without the online check, so this is the one action an agent can call before
        // assumeOnline would accept it.
        renderJSON(AgentProperties.getProperties());
    }

    public static void onServerUpdate() throws Exception {
        // The anonymous TypeToken subclass supplies the generic Type for parsing, and the result
        // is cast to the expected class.
        AgentInfo info = (AgentInfo) parseJsonRequest(new TypeToken<AgentInfo>() {}.getType());
        Logger.trace("Got onServerUpdate info = %s", info);
        // There is no agentId parameter here, so the listener receives only the parsed AgentInfo,
        // though check still binds agentId from the request.
        AgentListenerManager.getSyncInstance().onAgentUpdate(info);
    }

    public static void onApplicationStart(String agentId) throws Exception {
        ApplicationInfo info = (ApplicationInfo) parseJsonRequest(new TypeToken<ApplicationInfo>() {}.getType());
        Logger.trace("Got onApplicationStart agentId = %s", agentId);
        AgentListenerManager.getSyncInstance().onApplicationStart(agentId, info);
    }

    public static void onApplicationUpdate(String agentId) throws Exception {
        ApplicationInfo info = (ApplicationInfo) parseJsonRequest(new TypeToken<ApplicationInfo>() {}.getType());
        Logger.trace("Got onApplicationUpdate agentId = %s", agentId);
        AgentListenerManager.getSyncInstance().onApplicationUpdate(agentId, info);
    }

    public static void onLogFileStart(String agentId) throws Exception {
        LogFileInfo info = (LogFileInfo) parseJsonRequest(new TypeToken<LogFileInfo>() {}.getType());
        Logger.trace("Got onLogFileStart info = %s", info);
        AgentListenerManager.getSyncInstance().onLogFileStart(agentId, info);
    }

    public static void onLogFileFinish(String agentId) throws Exception {
        LogFileInfo info = (LogFileInfo) parseJsonRequest(new TypeToken<LogFileInfo>() {}.getType());
        Logger.trace("Got onLogFileFinish info = %s", info);
        AgentListenerManager.getSyncInstance().onLogFileFinish(agentId, info);
    }

    public static void onDaemonUpdate() throws Exception {
        DaemonInfo info = (DaemonInfo) parseJsonRequest(new TypeToken<DaemonInfo>() {}.getType());
        Logger.trace("Got onDaemonUpdate info = %s", info);
        AgentListenerManager.getSyncInstance().onDaemonUpdate(info);
    }

    public static void blockRequestsComplete(String agentId) throws Exception {
        Logger.trace("Got blockRequestsComplete from agentId = %s", agentId);
        // Unlike the body-carrying actions, this passes the value AgentManager.getAgentId derives
        // from the raw string, not the string itself.
        AgentListenerManager.getSyncInstance().blockRequestsComplete(AgentManager.getAgentId(agentId));
    }

    public static void allSessionsAreRouted(String agentId) throws Exception {
        Logger.trace("Got allSessionsAreRouted from agentId = %s", agentId);
        AgentListenerManager.getSyncInstance().allSessionsAreRouted(AgentManager.getAgentId(agentId));
    }

    public static void noSessionsAreRouted(String agentId) throws Exception {
        Logger.trace("Got noSessionsAreRouted from agentId = %s", agentId);
        AgentListenerManager.getSyncInstance().noSessionsAreRouted(AgentManager.getAgentId(agentId));
    }
}
