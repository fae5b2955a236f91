/*
 * Persists a managed server together with the queries, flag updates and commands the rest of the
 * program uses to track it. Connection, logging and deploy flags are written by native SQL updates
 * keyed by id, so Server instances already loaded keep their old field values. getState turns the
 * daemon and agent flags plus processState into one ServerState. Instance command methods each
 * forward to a fresh ServerCommands bound to this id, and delete removes dependent rows before
 * removing the server itself.
 */
package models;

import controllers.util.LogFileRefreshListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import jobs.LocksDebugger;

import play.db.jpa.GenericModel;
import play.db.jpa.JPA;

import util.MiscUtil;

/**
 * Names must be unique at the database level, which is why newUniqueName adds a numeric suffix
 * before a name is stored.
 */
@Entity
@Table(uniqueConstraints = {
        @UniqueConstraint(columnNames = "NAME")
})
public class Server extends GenericModel {

    // There is no generated-value annotation, so the caller must assign the id before saving.
    @Id
    public String id;

    public String name;

    public String description;

    public String host;

    /**
     * {@link LocalApplication}--s on this server.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "server")
    public List<LocalApplication> locals;

    // Locals and sockets cascade every operation from the server, while the version lists below
    // cascade only REFRESH, so delete must clear version references itself.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "server")
    public List<SocketAddress> sockets;

    @OneToMany(cascade = CascadeType.REFRESH, mappedBy = "deployedServer")
    public List<Version> deployedVersions;

    @OneToMany(cascade = CascadeType.REFRESH, mappedBy = "downloadedServer")
    public List<Version> downloadedVersions;

    public boolean deploySupported;

    public boolean enableLogging;

    public boolean streamingLog;

    // The database column defaults to false, so rows start as disconnected and not refreshed
    // unless a value is written.
    @Column(columnDefinition = "boolean default false")
    public boolean agentConnected;

    @Column(columnDefinition = "boolean default false")
    public boolean daemonConnected;

    @Column(columnDefinition = "boolean default false")
    public boolean refreshed;

    // Read only by getState, and only while the daemon is connected; null counts as SHUTDOWN
    // there.
    public ProcessState processState;

    @Lob
    public String failureReason;

    // Lists start empty so callers can add to them without null checks; streamingLog starts true
    // while the other booleans default to false.
    public Server() {
        locals = new ArrayList<LocalApplication>();
        sockets = new ArrayList<SocketAddress>();
        deployedVersions = new ArrayList<Version>();
        downloadedVersions = new ArrayList<Version>();
        streamingLog = true;
    }

    // On a failure the current locks are dumped for diagnosis, and the exception is then rethrown;
    // the throw keyword lets the compiler see that the method ends there.
    public static List<Server> getAll() {
        try {
            return findAll();
        } catch (Exception e) {
            LocksDebugger.dumpLocks();
            throw MiscUtil.rethrow(e);
        }
    }

    // Matches either column, so if one server's id equals another's name, first() returns
    // whichever row the query yields first.
    public static Server findByIdOrName(String idOrName) {
        return Server.find("from Server where id = ? OR name = ?", idOrName, idOrName).first();
    }

    public static Server findByName(String name) {
        return Server.find("from Server where name = ?", name).first();
    }

    public static List<Server> getAllSorted() {
        try {
            return Server.find("from Server order by name").fetch();
        } catch (Exception e) {
            LocksDebugger.dumpLocks();
            throw MiscUtil.rethrow(e);
        }
    }

    // Servers with no LocalApplication rows at all.
    public static List<Server> getEmpty() {
        return JPA.em().createQuery("from Server where size(locals) = 0").getResultList();
    }

    // Goes through LocalApplication rows for the application and does not filter on the active
    // field.
    public static List<Server> getActive(Application app) {
        return JPA.em().createQuery("select server from LocalApplication where application = ?").setParameter(1, app)
                .getResultList();
    }

    public static List<Server> get(Version ver) {
        try {
            return JPA.em().createQuery("select d.local.server from Deployment d where d.version = ?")
                    .setParameter(1, ver).getResultList();
        } catch (Exception e) {
            LocksDebugger.dumpLocks();
            throw MiscUtil.rethrow(e);
        }
    }

    // Connected, deploy-capable servers on which the application has no LocalApplication with a
    // non-null active value, sorted by name.
    public static List<Server> getConnectedNonActiveAndDeploySupported(Application app) {
        return JPA
                .em()
                .createQuery(
                        "from Server where agentConnected = true and deploySupported = true and id not in "
                                + "(select server.id from LocalApplication where application = ? and "
                                + "active is not null) order by name").setParameter(1, app).getResultList();
    }

    // Loads every deploy-supported server and checks the agent flag in memory, stopping at the
    // first connected one.
    public static boolean containsDeploySuportedConnected() {
        for (Server s : Server.getDeploySuported()) {
            if (s.isConnected())
                return true;
        }
        return false;
    }

    public static List<Server> getDeploySuported() {
        return JPA.em().createQuery("from Server where deploySupported = true").getResultList();
    }

    public static List<String> getIds(String appId) {
        return JPA.em().createQuery("select l.server.id from LocalApplication l where l.application.id = ?").setParameter(1, appId)
                .getResultList();
    }

    // The first query finds eligible servers where the application is absent. The second finds
    // eligible servers where it is present but has no active value. The result is their union.
    public static List<Server> getServersForDeployment(Application app, Version ver) {
        List<Server> servers1 = JPA
                .em()
                .createQuery(
                        "from Server s where " + "s.agentConnected = true and s.deploySupported = true and "
                                + "s.id not in (select la.server.id from LocalApplication la where la.application = ?)").setParameter(1, app)
                .getResultList();
        List<Server> servers2 = JPA
                .em()
                .createQuery(
                        "from Server s where " + "s.agentConnected = true and s.deploySupported = true and "
                                + "s.id in (select la.server.id from LocalApplication la where la.application = ? and la.active is null)")
                .setParameter(1, app).getResultList();

        return MiscUtil.union(servers1, servers2);
    }

    // Requires a LocalApplication that allows undeploy and whose active version is exactly the
    // given version.
    public static List<Server> getServersForUndeployment(Application app, Version ver) {
        return JPA
                .em()
                .createQuery(
                        "from Server s where " + "s.agentConnected = true and "
                                + "s.id in (select la.server.id from LocalApplication la where "
                                + "  la.undeploySupported = true and " + "la.application = ? and la.active.version = ?)"
                                + "order by s.name").setParameter(1, app).setParameter(2, ver).getResultList();
    }

    public static long getNoServers() {
        return (Long) JPA.em().createQuery("select count(*) from Server").getSingleResult();
    }

    public static long countConnected() {
        return (Long) find("select count(*) from Server where agentConnected = true").first();
    }

    public static long countConnectedDaemons() {
        return (Long) find("select count(*) from Server where daemonConnected = true").first();
    }

    // If no row has this id, first() returns null, and unboxing it to boolean throws
    // NullPointerException.
    public static boolean isConnected(String serverId) {
        return (Boolean) find("select agentConnected from Server where id = ?", serverId).first();
    }

    public static List<Server> getConnected() {
        return Server.find("from Server where agentConnected = true").fetch();
    }

    public static List<String> getConnectedIds() {
        return Server.find("select id from Server where agentConnected = true").fetch();
    }

    // Synchronized on the class, so concurrent calls in this JVM run one after another. Example:
    // if "Web" is taken, i is pre-incremented from 1, so the first candidate is "Web (2)", then
    // "Web (3)", and so on; the suffix "(1)" is never produced.
    public static synchronized String newUniqueName(String name) {
        if (name == null) {
            name = "Unnamed server";
        }
        if (!isNameUsed(name)) {
            return name;
        }
        int i = 1;
        while (true) {
            String uniqueName = String.format("%s (%d)", name, ++i);
            if (!isNameUsed(uniqueName)) {
                return uniqueName;
            }
        }
    }

    private static boolean isNameUsed(String name) {
        return Server.find("from Server where name = ?", name).first() != null;
    }

    // Resets every row in one statement, bypassing the entity manager, so managed instances still
    // hold their earlier values.
    public static void setAllDisconnected() {
        JPA.em().createNativeQuery("update Server set agentConnected = false, daemonConnected = false, refreshed = false").executeUpdate();
    }

    // Each setter from here on updates a single column for one id through a native query with
    // named parameters; an unknown id updates nothing.
    public static void setAgentConnected(String id, boolean agentConnected) {
        JPA.em().createNativeQuery("update Server set agentConnected = :agentConnected where id = :id").setParameter("id", id)
                .setParameter("agentConnected", agentConnected).executeUpdate();
    }

    public static void setDaemonConnected(String id, boolean daemonConnected) {
        JPA.em().createNativeQuery("update Server set daemonConnected = :daemonConnected where id = :id").setParameter("id", id)
                .setParameter("daemonConnected", daemonConnected).executeUpdate();
    }

    public static void setRefreshed(String id, boolean refreshed) {
        JPA.em().createNativeQuery("update Server set refreshed = :refreshed where id = :id").setParameter("id", id)
                .setParameter("refreshed", refreshed).executeUpdate();
    }

    public static void setEnableLogging(String id, boolean enableLogging) {
        JPA.em().createNativeQuery("update Server set enableLogging = :enableLogging where id = :id").setParameter("id", id)
                .setParameter("enableLogging", enableLogging).executeUpdate();
    }

    public static void setDeploySupported(String id, boolean deploySupported) {
        JPA.em().createNativeQuery("update Server set deploySupported = :deploySupported where id = :id").setParameter("id", id)
                .setParameter("deploySupported", deploySupported).executeUpdate();
    }

    public static void setStreamingLog(String id, boolean streamingLog) {
        JPA.em().createNativeQuery("update Server set streamingLog = :streamingLog where id = :id").setParameter("id", id)
                .setParameter("streamingLog", streamingLog).executeUpdate();
    }

    // Dependents go first: version references, local applications, log files and activations, and
    // only then the server row.
    @Override
    public Server delete() {
        Version.deleteServerReferences(this);
        LocalApplication.deleteAll(this);
        LogFile.deleteAll(this);
        LocalActivation.deleteAll(this);
        return (Server) super.delete();
    }

    // For example, id "srv1" gives "srv1_daemon".
    public String getDaemonId() {
        return id + "_daemon";
    }

    // Example: the daemon is connected, processState is RUNNING and the agent is not connected,
    // which gives AGENT_DISCONNECTED. If only the agent is connected, the result is
    // DAEMON_DISCONNECTED, and with neither connected it is DISCONNECTED.
    public ServerState getState() {
        if (daemonConnected) {
            ProcessState ps = processState != null ? processState : ProcessState.SHUTDOWN;
            switch (ps) {
            case SHUTDOWN:
                return ServerState.SHUTDOWN;
            case STARTING:
                return ServerState.STARTING;
            case RUNNING:
                return agentConnected ? ServerState.RUNNING : ServerState.AGENT_DISCONNECTED;
            case STOPPING:
                return ServerState.STOPPING;
            case FAILED:
                return ServerState.FAILED;
            // Reached only if ProcessState has a constant other than the five handled above.
            default:
                throw new AssertionError();
            }
        } else if (agentConnected) {
            return ServerState.DAEMON_DISCONNECTED;
        } else {
            return ServerState.DISCONNECTED;
        }
    }

    public boolean isConnected() {
        return agentConnected;
    }

    public boolean isDaemonConnected() {
        return daemonConnected;
    }

    // Restart is available exactly when the daemon is connected.
    public boolean isRestartSupported() {
        return isDaemonConnected();
    }

    public boolean isFullyConnected() {
        return isConnected() && isDaemonConnected();
    }

    public boolean isFullyDisconnected() {
        return !isConnected() && !isDaemonConnected();
    }

    public List<Version> getActiveVersions() {
        return Version.getActive(this);
    }

    public List<LocalApplication> getActiveLocals() {
        return LocalApplication.getActive(this);
    }

    // Returns a new ServerCommands bound to this id on each call; the four wrapper methods below
    // each use their own instance.
    public ServerCommands getCommands() {
        return new ServerCommands(id);
    }

    public void removeVersion(String appId, String verId) {
        getCommands().removeVersion(appId, verId);
    }

    public Map<String, String> getSystemEnvironment() {
        return getCommands().getSystemEnvironment();
    }

    public void enableEditVersionMode(String appId) {
        getCommands().enableEditVersionMode(appId);
    }

    public void finishEditVersionUpdate(String appId, String newVersionId) {
        getCommands().finishEditVersionUpdate(appId, newVersionId);
    }

    // The persisted flag is set first, then the refresh listener is told about this server with a
    // null second argument.
    public static void startDownloadingLogs(String id) {
        Server.setStreamingLog(id, true);
        LogFileRefreshListener.update(id, null);
    }

    // Clears the persisted flag, then stops downloading for every log file recorded for this
    // server.
    public static void stopDownloadingLogs(String id) {
        Server.setStreamingLog(id, false);
        for (LogFile f : LogFile.findAllByServer(id)) {
            f.stopDownloading();
        }
    }
}
