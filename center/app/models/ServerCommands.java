/*
 * Sends commands for one managed server to OrbitalCommand, addressed either by the server id
 * (application versions, deployments, environment, failover URL) or by the derived daemon id
 * (start, stop, socket blocking, routing). Commands that return ApplicationInfo, directly or
 * inside an ActivationResult, write that info back to the local LocalApplication record through
 * LocalApplication.refresh, so local state follows the server. Log files are gathered per
 * LogFileType, with the daemon type fetched from the daemon id. The only state is the server id,
 * set once in the constructor and never changed, so get can build a fresh object on each call.
 */
package models;

import bus.ApplicationLock;
import bus.task.ActivationResult;
import bus.task.AgentManager;
import bus.task.ApplicationInfo;
import bus.task.BlockingStatus;
import bus.task.ConnectException;
import bus.task.LogFileInfo;
import bus.task.LrRoute;
import bus.task.RoutingStatus;

import controllers.OrbitalCommand;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import play.db.jpa.Transactional;

import util.Condition;
import util.WaitUtil;

/**
 * The agent part of the server management facility.
 */
public class ServerCommands {

    /**
     * The server identifier.
     */
    private String id;

    /**
     * Instantiates a server command object for the specified server id.
     * @param id must not be <code>null</code>
     * @return the instantiated server command object; not <code>null</code>
     */
    public static ServerCommands get(String id) {
        return new ServerCommands(id);
    }

    /**
     * Instantiates a server command object for the specified server id.
     * @param id must not be <code>null</code>
     */
    public ServerCommands(String id) {
        this.id = id;
    }

    /**
     * Returns a daemon id based on this server id.
     * @return not <code>null</code>
     */
    public String getDaemonId() {
        // The daemon of a server is addressed as a separate agent whose id is the server id plus a
        // suffix, so id "srv1" gives "srv1_daemon"; getAgentId builds the same string for daemon
        // logs.
        return id + "_daemon";
    }

    /**
     * Uploads the file to the server and refreshes the local record only when the server reports
     * application info; a null info leaves the local record unchanged.
     */
    public void uploadVersion(File deployFile, Long added, String serverDeployed, boolean diff, String applicationId) {
        ApplicationInfo appInfo = OrbitalCommand.upload(id, deployFile, added, serverDeployed, diff, applicationId);
        if (appInfo != null) {
            LocalApplication.refresh(id, appInfo);
        }
    }

    public void prepareVersion(String appId, String versionId, Long requestWaitingTimeout) {
        ActivationResult result = OrbitalCommand.prepare(id, appId, versionId, requestWaitingTimeout);
        if (result.info != null) {
            LocalApplication.refresh(id, result.info);
        }
        // Throwing only after the refresh means info returned with a failed step is still stored
        // locally; activateVersion, finishActivateVersion, undoActivateVersion and updateVersion
        // keep the same refresh-then-throw order.
        result.throwIfError();
    }

    public void activateVersion(String appId) {
        ActivationResult result = OrbitalCommand.activate(id, appId);
        if (result.info != null) {
            LocalApplication.refresh(id, result.info);
        }
        result.throwIfError();
    }

    public void finishActivateVersion(String appId) {
        ActivationResult result = OrbitalCommand.finish(id, appId);
        if (result.info != null) {
            LocalApplication.refresh(id, result.info);
        }
        result.throwIfError();
    }

    public void undoActivateVersion(String appId) {
        ActivationResult result = OrbitalCommand.undo(id, appId);
        if (result.info != null) {
            LocalApplication.refresh(id, result.info);
        }
        result.throwIfError();
    }

    public void updateVersion(String appId, String versionId, Long requestWaitingTimeout) {
        ActivationResult result = OrbitalCommand.update(id, appId, versionId, requestWaitingTimeout);
        if (result.info != null) {
            LocalApplication.refresh(id, result.info);
        }
        result.throwIfError();
    }

    public void downloadVersion(String appId, String versionId, File targetFile) {
        OrbitalCommand.download(id, appId, versionId, targetFile);
    }

    public void removeVersion(String appId, String versionId) {
        ApplicationInfo appInfo = OrbitalCommand.removeVersion(id, appId, versionId);
        if (appInfo != null) {
            LocalApplication.refresh(id, appInfo);
        }
    }

    public void deploy(String appId, String versionId, String relativeRemoteDeployPath) {
        ApplicationInfo appInfo = OrbitalCommand.deploy(id, appId, versionId, relativeRemoteDeployPath);
        if (appInfo != null) {
            LocalApplication.refresh(id, appInfo);
        }
    }

    public void undeploy(String appId) {
        ApplicationInfo appInfo = OrbitalCommand.undeploy(id, appId);
        if (appInfo != null) {
            LocalApplication.refresh(id, appInfo);
        }
    }

    /**
     * Removes the application on the server first and only then deletes the local record, so if
     * the remote call throws, the local record stays.
     */
    public void remove(String appId) {
        OrbitalCommand.removeApplication(id, appId);
        
        // Local deletion runs under the per-application lock, which the finally block releases
        // even when find or delete throws.
        ApplicationLock.lock(appId);
        try {
            LocalApplication app = LocalApplication.find(appId, id);
            app.delete();
        } finally {
            ApplicationLock.unlock(appId);
        }
    }

    public Map<String, String> getSystemEnvironment() {
        return OrbitalCommand.getSystemEnvironment(id);
    }

    public void enableEditVersionMode(String appId) {
        ApplicationInfo appInfo = OrbitalCommand.enableEditVersionMode(id, appId);
        if (appInfo != null) {
            LocalApplication.refresh(id, appInfo);
        }
    }

    public void finishEditVersionUpdate(String appId, String newVersionId) {
        ApplicationInfo appInfo = OrbitalCommand.finishEditVersionUpdate(id, appId, newVersionId);
        if (appInfo != null) {
            LocalApplication.refresh(id, appInfo);
        }
    }

    /**
     * Collects files from every LogFileType, each fetched from its own agent id and tagged with
     * its type; types whose agent returns null are skipped.
     */
    public List<LogFileInfo> getLogFiles() {
        List<LogFileInfo> logFiles = new ArrayList<LogFileInfo>();
        for (LogFileType type : LogFileType.values()) {
            List<LogFileInfo> agentFiles = getLogFilesInternal(type);
            if (agentFiles != null) {
                logFiles.addAll(agentFiles);
            }
        }

        // An empty combined list is returned as null, like the null a single-type call can return,
        // so callers must check for null rather than for an empty list.
        return logFiles.isEmpty() ? null : logFiles;
    }

    /**
     * A null type means all types and delegates to the collecting overload.
     */
    public List<LogFileInfo> getLogFiles(LogFileType type) {
        if (type == null) {
            return getLogFiles();
        }
        return getLogFilesInternal(type);
    }

    private List<LogFileInfo> getLogFilesInternal(LogFileType type) {
        List<LogFileInfo> logFiles = OrbitalCommand.getLogFiles(getAgentId(type));
        if (logFiles != null) {
            for (LogFileInfo logFile : logFiles) {
                // Each file is stamped with the type it was requested for, so a caller can later
                // pass that type to downloadLogFile, which picks the agent id from it.
                logFile.type = type;
            }
        }
        return logFiles;
    }

    public File downloadLogFile(LogFileType type, String logFileId, long offset) {
        return OrbitalCommand.downloadLogFile(getAgentId(type), logFileId, offset);
    }

    /**
     * DAEMON logs come from the daemon agent and every other type from the server agent itself;
     * for id "srv1" a DAEMON request goes to "srv1_daemon".
     */
    private String getAgentId(LogFileType type) {
        // Downloading DAEMON log files, use different agent id.
        return LogFileType.DAEMON.equals(type) ? id + "_daemon" : id;
    }

    /**
     * The failover URL is set on both the server agent and its daemon agent, server first.
     */
    public void setFailoverUrl(URI failoverUrl) {
        OrbitalCommand.setFailoverUrl(id, failoverUrl);
        OrbitalCommand.setFailoverUrl(getDaemonId(), failoverUrl);
    }

    /**
     * Stop is sent to the daemon, then the connection to the server agent is closed with a message
     * naming the server.
     */
    public void stop(long timeoutMs) {
        OrbitalCommand.stop(getDaemonId(), timeoutMs);
        // A ConnectException from closing is swallowed, so stop returns normally once the daemon
        // command has gone through.
        try {
            AgentManager.closeAgent(id, String.format("Server %s was stopped.", id));
        } catch (ConnectException ignore) {
            // ignored
        }
    }

    public void start() {
        OrbitalCommand.start(getDaemonId());
    }

    public void blockNewSockets() {
        OrbitalCommand.blockNewSockets(getDaemonId());
    }

    public void blockAllSockets() {
        OrbitalCommand.blockAllSockets(getDaemonId());
    }

    public void unblockSockets() {
        OrbitalCommand.unblockSockets(getDaemonId());
    }

    public BlockingStatus getSocketBlockingStatus() {
        return OrbitalCommand.getSocketBlockingStatus(getDaemonId());
    }

    public URI startAcceptingRouting(InetAddress bindAddress) {
        return OrbitalCommand.startAcceptingRouting(getDaemonId(), bindAddress);
    }

    /**
     * Pairs addresses by index, route i running from fromAddresses[i] to toAddresses[i];
     * toAddresses needs at least as many entries as fromAddresses or get throws
     * IndexOutOfBoundsException, and extra entries are ignored. Two from-addresses give two routes
     * sent in one call.
     */
    public void startRouting(List<InetSocketAddress> fromAddresses, 
            List<InetSocketAddress> toAddresses, URI newPrivateAgentUrl) {
        LrRoute[] routes = new LrRoute[fromAddresses.size()];
        for (int i = 0; i < routes.length; i++) {
            routes[i] = new LrRoute(fromAddresses.get(i), toAddresses.get(i));
        }
        startRouting(routes, newPrivateAgentUrl);
    }

    public void startRouting(LrRoute[] routes, URI newPrivateAgentUrl) {
        OrbitalCommand.startRouting(getDaemonId(), routes, newPrivateAgentUrl);
    }

    public void forceStartRouting() {
        OrbitalCommand.forceStartRouting(getDaemonId());
    }

    public void stopAcceptingRouting(InetAddress bindAddress) {
        OrbitalCommand.stopAcceptingRouting(getDaemonId(), bindAddress);
    }

    public void stopRouting() {
        OrbitalCommand.stopRouting(getDaemonId());
    }

    public void forceStopRouting() {
        OrbitalCommand.forceStopRouting(getDaemonId());
    }

    public RoutingStatus getRoutingStatus() {
        return OrbitalCommand.getRoutingStatus(getDaemonId());
    }

    /**
     * Connection state is read through Server.isConnected inside a read-only Play JPA transaction.
     */
    @Transactional(readOnly = true)
    public boolean isConnected() {
        return Server.isConnected(id);
    }

    /**
     * Being an inner class, each evaluation asks the enclosing server's isConnected again;
     * toString names the server id.
     */
    public class IsConnected implements Condition {

        @Override
        public boolean evaluate() {
            return isConnected();
        }

        @Override
        public String toString() {
            return "Server is connected: " + id;
        }
    }

    /**
     * Waits for the agent to be connected.
     */
    public void waitForConnected(long timeoutMs) throws InterruptedException, TimeoutException {
        // Hands the wait to WaitUtil.waitFor with this server's IsConnected condition and the
        // timeout in milliseconds.
        WaitUtil.waitFor(new IsConnected(), timeoutMs);
    }
}
