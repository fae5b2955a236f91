/*
 * Keeps the Server row for one agent id in step with agent and daemon events. Each public callback
 * takes a lock and then calls a private method. That method opens a JPA transaction with
 * TransactionalEnhancer.startTx(false), changes the Server and related rows, and commits with
 * closeTx(false). Its finally block calls closeTx(true), so an exception before the commit rolls
 * the work back. Only daemon connect can create a Server (through onUpdate); the other handlers
 * expect the row to exist.
 */
package controllers.util;

import bus.ServerLock;
import bus.task.AgentInfo;
import bus.task.DaemonInfo;

import models.Event;
import models.EventType;
import models.Server;
import models.SocketAddress;

import play.db.jpa.JPAPlugin;
import play.db.jpa.Transactional;

import util.TransactionalEnhancer;

/**
 * Receives agent and daemon info for one server and stores it in the database.
 */
public class SingleServerRefresherListener extends AgentAdapter {

    /**
     * The agent id, used as the Server primary key and as the ServerLock key.
     */
    private String id;

    public SingleServerRefresherListener(String id) {
        this.id = id;
    }

    // Each callback takes a lock and delegates to a transactional internal method.

    @Override
    public void onDaemonConnect(DaemonInfo info) throws Exception {
        // This path may insert a new Server and pick its name with Server.newUniqueName, so it
        // locks on the whole Server class rather than on one id.
        synchronized (Server.class) {
            onDaemonConnectInternal(info);
        }
    }

    @Override
    public void onAgentConnect(AgentInfo agent) throws Exception {
        // Unlocking in finally releases the per-server lock even when the transactional work
        // throws.
        ServerLock.lock(id);
        try {
            onAgentConnectInternal(agent);
        } finally {
            ServerLock.unlock(id);
        }
    }

    @Override
    public void onDaemonUpdate(DaemonInfo info) throws Exception {
        ServerLock.lock(id);
        try {
            onDaemonUpdateInternal(info);
        } finally {
            ServerLock.unlock(id);
        }
    }

    @Override
    public void onAgentUpdate(AgentInfo agent) {
        ServerLock.lock(id);
        try {
            onAgentUpdateInternal(agent);
        } finally {
            ServerLock.unlock(id);
        }
    }

    @Override
    public void onAgentDisconnect(String agentId) throws Exception {
        ServerLock.lock(id);
        try {
            onAgentDisconnectInternal();
        } finally {
            ServerLock.unlock(id);
        }
    }

    @Override
    public void onDaemonDisconnect(String agentId) throws Exception {
        ServerLock.lock(id);
        try {
            onDaemonDisconnectInternal();
        } finally {
            ServerLock.unlock(id);
        }
    }

    private void onDaemonConnectInternal(DaemonInfo info) {
        try {
            TransactionalEnhancer.startTx(false);
            // Creates the Server if none exists yet for this id, so daemon connect must come with
            // a name for a new server.
            Server server = onUpdate(info.name);
            server.daemonConnected = true;
            server.processState = info.state;
            server.failureReason = info.reason;
            server.save();
            // Runs after save, so the socket rows point at a persisted server.
            updateSockets(info, server);
            JPAPlugin.closeTx(false);
        } finally {
            JPAPlugin.closeTx(true);
        }
    }

    private void onAgentConnectInternal(AgentInfo agent) {
        try {
            TransactionalEnhancer.startTx(false);
            Server server = getServer();
            server.deploySupported = agent.deploySupported;
            server.agentConnected = true;
            // Cleared on every agent connect.
            server.refreshed = false;
            server.save();

            // Added inside the same transaction, so a rollback drops the event together with the
            // server change.
            Event.add(EventType.AGENT_CONNECTED, server.name);
            JPAPlugin.closeTx(false);
        } finally {
            JPAPlugin.closeTx(true);
        }
    }

    private Server onUpdate(String name) {
        // A missing row leads to a new Server whose id is set here. It is stored only when the
        // caller saves it.
        Server server = Server.findById(id);
        if (server == null) {
            server = new Server();
            server.id = id;
            if (name == null) {
                // Thrown before anything is saved; the caller's finally block rolls back the open
                // transaction.
                throw new IllegalStateException("Agent name is missing.");
            }
            server.name = Server.newUniqueName(name);
        }
        // The host is updated on every call that carries a name. For example, name "web01" on an
        // existing server sets host to "web01" but keeps its current name.
        if (name != null) {
            server.host = name;
        }
        return server;

    }

    private void onDaemonUpdateInternal(DaemonInfo info) {
        try {
            TransactionalEnhancer.startTx(false);
            Server server = getServer();
            server.processState = info.state;
            server.failureReason = info.reason;
            server.save();
            updateSockets(info, server);
            JPAPlugin.closeTx(false);
        } finally {
            JPAPlugin.closeTx(true);
        }
    }

    private void updateSockets(DaemonInfo info, Server server) {
        // The server's sockets are replaced as a whole: all existing rows are deleted first, so a
        // null sockets list leaves the server with none.
        SocketAddress.delete("server = ?", server);
        if (info.sockets != null) {
            for (SocketAddress s : info.sockets) {
                s.server = server;
                s.save();
            }
        }
    }

    private void onAgentUpdateInternal(AgentInfo agent) {
        try {
            TransactionalEnhancer.startTx(false);
            // Updates the flag by id without loading the Server first.
            Server.setDeploySupported(id, agent.deploySupported);
            JPAPlugin.closeTx(false);
        } finally {
            JPAPlugin.closeTx(true);
        }
    }

    private void onAgentDisconnectInternal() {
        try {
            TransactionalEnhancer.startTx(false);
            Server.setAgentConnected(id, false);
            // Reloaded after the update only to get the name for the disconnect event.
            Server server = Server.findById(id);
            Event.add(EventType.AGENT_DISCONNECTED, server.name);
            JPAPlugin.closeTx(false);
        } finally {
            JPAPlugin.closeTx(true);
        }
    }

    private void onDaemonDisconnectInternal() {
        try {
            TransactionalEnhancer.startTx(false);
            Server.setDaemonConnected(id, false);
            JPAPlugin.closeTx(false);
        } finally {
            JPAPlugin.closeTx(true);
        }
    }

    private Server getServer() {
        // Used by the update and agent-connect handlers, which cannot create a server; the
        // exception aborts their transaction.
        Server result = Server.findById(id);
        if (result == null) {
            throw new IllegalStateException("Could not find server " + id);
        }
        return result;
    }

}
