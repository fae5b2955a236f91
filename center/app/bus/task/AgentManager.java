package bus.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import controllers.util.AgentListenerManager;

import models.util.Conflict;

import play.Logger;
import play.jobs.Every;
import play.jobs.Job;

/**
 * Keeps one long-poll queue (WaitForTask) per connected agent or daemon (a daemon's id ends with
 * "_daemon") and tells the listeners when one connects or disconnects.
 */
public class AgentManager {

    private static final String DAEMON_SUFFIX = "_daemon";

    /**
     * When set, the application does not register its agent listeners and shows no first-run page.
     */
    public static boolean TEST_MODE;

    private static final Map<String, WaitForTask> agents = new LinkedHashMap<String, WaitForTask>();

    /**
     * When each queue was made: a queue counts as active for a minute before its first poll.
     */
    private static final Map<WaitForTask, Long> connected = new WeakHashMap<WaitForTask, Long>();

    /**
     * The server id a daemon id belongs to; other ids are returned as they are.
     */
    public static String getAgentId(String id) {
        return id != null && id.endsWith(DAEMON_SUFFIX) ? id.substring(0, id.length() - DAEMON_SUFFIX.length()) : id;
    }

    /**
     * Starts a new queue for the id; a queue left from an earlier connection is closed first.
     */
    public static void connectAgent(AgentInfo info) throws Exception {
        register(info.id);
        AgentListenerManager.getAsyncInstance().onAgentConnect(info);
    }

    public static void connectDaemon(DaemonInfo info) throws Exception {
        register(info.id);
        AgentListenerManager.getAsyncInstance().onDaemonConnect(info);
    }

    private static void register(String id) {
        WaitForTask old;
        WaitForTask agent = new WaitForTask(id);
        synchronized (agents) {
            old = agents.put(id, agent);
            connected.put(agent, System.currentTimeMillis());
        }
        if (old != null) {
            old.close(new ConnectException(String.format("%s connected again.", id)));
        }
    }

    public static boolean isConnected(String id) {
        synchronized (agents) {
            return agents.containsKey(id);
        }
    }

    /**
     * Throws Conflict when the id has no open connection.
     */
    public static void assumeOnline(String id) {
        if (!isConnected(id)) {
            throw new Conflict(String.format("Agent %s is not connected.", id));
        }
    }

    /**
     * The queue of a connected id, or null.
     */
    public static WaitForTask getAgent(String id) {
        synchronized (agents) {
            return agents.get(id);
        }
    }

    /**
     * Hands a prepared task to the queue of its agent, or fails it when the agent is not connected
     * or its queue closes meanwhile.
     */
    public static void queue(RemoteTask task) {
        WaitForTask agent = getAgent(task.agentId);
        try {
            if (agent == null) {
                throw new ConnectException(String.format("Agent %s is not connected.", task.agentId));
            }
            agent.add(task);
        } catch (Conflict e) {
            TaskManager.setFail(task.id, new ConnectException(e.getMessage()));
        }
    }

    public static Collection<WaitForTask> getAgents() {
        synchronized (agents) {
            return new ArrayList<WaitForTask>(agents.values());
        }
    }

    /**
     * Closes the queue of the id, failing its pending poll with the reason, and tells the
     * listeners that it disconnected.
     */
    public static void closeAgent(String id, String reason) throws ConnectException {
        closeAgent(id, reason, null);
    }

    private static void closeAgent(String id, String reason, WaitForTask expected) throws ConnectException {
        WaitForTask agent;
        synchronized (agents) {
            agent = expected == null || agents.get(id) == expected ? agents.remove(id) : null;
        }
        if (agent == null) {
            throw new ConnectException(String.format("Agent %s is not connected.", id));
        }
        Logger.debug("Closing %s: %s", id, reason);
        agent.close(new ConnectException(reason));
        failTasks(id, new ConnectException(reason));
        try {
            if (agent.isDaemon()) {
                AgentListenerManager.getAsyncInstance().onDaemonDisconnect(getAgentId(id));
            } else {
                AgentListenerManager.getAsyncInstance().onAgentDisconnect(id);
            }
        } catch (Exception e) {
            Logger.error(e, "Could not report the disconnect of %s.", id);
        }
    }

    public static void shutdown() {
        Collection<WaitForTask> all;
        synchronized (agents) {
            all = new ArrayList<WaitForTask>(agents.values());
            agents.clear();
        }
        for (WaitForTask agent : all) {
            agent.close(new ShutdownException());
        }
        failTasks(null, new ShutdownException());
    }

    /**
     * Fails the unanswered commands of the agent (of all agents for a null id), so nobody waits
     * for them.
     */
    private static void failTasks(String id, TaskException exception) {
        for (RemoteTask task : TaskManager.getTasks()) {
            if (id == null || id.equals(task.agentId)) {
                try {
                    TaskManager.setFail(task.id, exception);
                } catch (Conflict e) {
                    // collected meanwhile
                }
            }
        }
    }

    /**
     * Disconnects agents that stopped polling.
     */
    @Every("30s")
    public static class InactivityChecker extends Job {

        @Override
        public void doJob() {
            for (WaitForTask agent : getAgents()) {
                Long since;
                synchronized (agents) {
                    since = connected.get(agent);
                }
                if (agent.isInactive() && (since == null || since + 60000L < System.currentTimeMillis())) {
                    try {
                        closeAgent(agent.agentId, String.format("%s stopped polling.", agent.agentId), agent);
                    } catch (ConnectException e) {
                        // closed meanwhile
                    }
                }
            }
        }
    }
}
