/*
 * Routes each listener event to a listener chosen per agent by the subclass. Every callback first
 * resolves a target through getTarget(String) and then calls the same method on it with unchanged
 * arguments. AgentInfo events use the agent id, DaemonInfo events map the daemon id to its agent
 * id through AgentManager, and events that carry a plain id pass it straight to the lookup. The
 * class therefore holds no state of its own; all routing lives in the subclass.
 */
package controllers.util;

import bus.task.AgentInfo;
import bus.task.AgentManager;
import bus.task.ApplicationInfo;
import bus.task.DaemonInfo;
import bus.task.LogFileInfo;

public abstract class PerAgentListener implements AgentListener {

    /**
     * Called once per event before delegating, with the agent id resolved by one of the rules in
     * the overview. The listener it returns receives that single event.
     */
    protected abstract AgentListener getTarget(String agentID);

    private AgentListener getTarget(AgentInfo i) {
        return getTarget(i.id);
    }

    /**
     * A daemon is keyed by its own id, so it is translated to the owning agent's id; daemon events
     * and agent events for one agent thus reach the same target.
     */
    private AgentListener getTarget(DaemonInfo i) {
        return getTarget(AgentManager.getAgentId(i.id));
    }

    public void onDaemonConnect(DaemonInfo info) throws Exception {
        getTarget(info).onDaemonConnect(info);
    }

    public void onDaemonUpdate(DaemonInfo info) throws Exception {
        getTarget(info).onDaemonUpdate(info);
    }

    public void onDaemonDisconnect(String agentId) throws Exception {
        // The plain id is used both for the lookup and as the argument forwarded to the target,
        // with no translation.
        getTarget(agentId).onDaemonDisconnect(agentId);
    }

    public void blockRequestsComplete(String agentId) throws Exception {
        getTarget(agentId).blockRequestsComplete(agentId);
    }

    public void allSessionsAreRouted(String agentId) throws Exception {
        getTarget(agentId).allSessionsAreRouted(agentId);
    }

    public void noSessionsAreRouted(String agentId) throws Exception {
        getTarget(agentId).noSessionsAreRouted(agentId);
    }

    public void onAgentConnect(AgentInfo info) throws Exception {
        getTarget(info).onAgentConnect(info);
    }

    public void onAgentUpdate(AgentInfo info) throws Exception {
        getTarget(info).onAgentUpdate(info);
    }

    public void onAgentDisconnect(String agentId) throws Exception {
        getTarget(agentId).onAgentDisconnect(agentId);
    }

    public void onApplicationStart(String agentId, ApplicationInfo appInfo) throws Exception {
        // The agent id picks the target, and the application info is passed through untouched.
        getTarget(agentId).onApplicationStart(agentId, appInfo);
    }

    public void onApplicationUpdate(String agentId, ApplicationInfo appInfo) throws Exception {
        getTarget(agentId).onApplicationUpdate(agentId, appInfo);
    }

    public void onLogFileStart(String agentId, LogFileInfo fileInfo) throws Exception {
        // Log file events are routed like application events: the agent id chooses the target and
        // the file info is forwarded as is.
        getTarget(agentId).onLogFileStart(agentId, fileInfo);
    }

    public void onLogFileFinish(String agentId, LogFileInfo fileInfo) throws Exception {
        getTarget(agentId).onLogFileFinish(agentId, fileInfo);
    }
}
