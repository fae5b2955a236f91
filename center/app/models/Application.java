/*
 * JPA entity for a deployed application, keyed by a caller-supplied string id, linking to its
 * Versions and per-server LocalApplications and holding auto-cleanup settings. Lookups and counts
 * of active versions, deployments and URLs are delegated to static queries on those other
 * entities. Data-access methods that can fail dump the current lock state before rethrowing, to
 * help diagnose lock contention. Deletion removes child rows before the application row, and
 * refresh stores a new default context path reported by an agent only when it differs from the
 * current one.
 */
package models;

import bus.task.ApplicationInfo;

import com.talnolio.liverebel.util.LiveApplicationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NoResultException;
import javax.persistence.OneToMany;

import jobs.LocksDebugger;

import play.db.jpa.GenericModel;
import play.db.jpa.JPA;

import util.MiscUtil;

@Entity
public class Application extends GenericModel {

    /**
     * Assigned by callers rather than generated; getOrCreate uses the webapp id as the key.
     */
    @Id
    public String id;
    public String type;

    @OneToMany(mappedBy = "application")
    public List<Version> versions = new ArrayList<Version>();
    @OneToMany(mappedBy = "application")
    public List<LocalApplication> locals = new ArrayList<LocalApplication>();

    public String defaultContextPath;

    /**
     * The column default gives false to rows inserted without this field.
     */
    @Column(columnDefinition = "boolean default false")
    public boolean autoCleanupEnabled;
    public Integer cleanupOlder;
    public Integer keepVersionsCount;

    public static List<Application> findAllSorted() {
        List<Application> apps = findAll();
        Collections.sort(apps, APPLICATION_COMPARATOR);
        return apps;
    }

    private static final Comparator<Application> APPLICATION_COMPARATOR = new Comparator<Application>() {

        @Override public int compare(Application o1, Application o2) {
            // Comparison ignores case, so "alpha" sorts before "Beta".
            return o1.id.compareToIgnoreCase(o2.id);
        }

    };

    public Application(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public static List<String> getIds(String serverId) {
        try {
            // Returns the ids of applications that have a local copy on the given server.
            return JPA.em().createQuery("select application.id from LocalApplication where server.id = ?")
                    .setParameter(1, serverId).getResultList();
        } catch (Exception ex) {
            LocksDebugger.dumpLocks();
            // The result of MiscUtil.rethrow is thrown so the compiler sees that the method ends
            // here.
            throw MiscUtil.rethrow(ex);
        }
    }

    /**
     * type is applied only when a new application is created; an existing one keeps its stored
     * type.
     */
    public static Application getOrCreate(String webappId, String type) {
        try {
            Application app = findById(webappId);
            if (app == null) {
                app = new Application(webappId, type);
                app.save();
            }
            return app;
        } catch (Exception ex) {
            LocksDebugger.dumpLocks();
            throw MiscUtil.rethrow(ex);
        }
    }

    @Override
    public Application delete() {
        try {
            // LocalApplication and Version rows go before the native delete, so none are left
            // pointing at a removed id; the native query skips JPA lifecycle handling.
            LocalApplication.deleteAll(this);
            Version.deleteAll(this);
            JPA.em().createNativeQuery("delete from Application where id = ?").setParameter(1, id).executeUpdate();
            return this;
        } catch (Exception ex) {
            LocksDebugger.dumpLocks();
            throw MiscUtil.rethrow(ex);
        }
    }

    /**
     * <p>
     * true - if there is at most one active version.<br>
     * false - if there are at least two active versions.
     * </p>
     */
    public boolean isConsistent() {
        return Version.getActiveCount(this) <= 1 ? true : false;
    }

    /**
     * Return the notion of whether this application has exactly one local.
     * 
     * @return true - if there is exactly one local application. <br>
     *         false - otherwise.
     */
    public boolean isSingle() {
        // Reading locals loads the mapped collection; zero or several locals both give false.
        return locals.size() == 1 ? true : false;
    }

    public List<Deployment> getActiveDeployments() {
        return Deployment.getActive(this);
    }

    public long getActiveDeploymentCount() {
        return Deployment.countActive(this);
    }

    public long getActiveConnectedDeploymentCount() {
        return Deployment.countActiveConnected(this);
    }

    public List<Version> getActiveVersions() {
        return Version.getActive(this);
    }

    public long getActiveVersionCount() {
        return Version.getActiveCount(this);
    }

    /**
     * @return null, if there is no active version for the server
     */
    public Version getActiveVersion(Server server) {
        try {
            return Version.getActiveVersion(this.id, server.id);
        } catch (NoResultException ex) {
            return null;
        }
    }

    public boolean hasUrls() {
        return ApplicationUrl.count(this) > 0;
    }

    public String getDefaultContextPath() {
        // A stored path takes priority; otherwise one is derived from the id and given a leading
        // slash.
        return defaultContextPath == null ? "/" + LiveApplicationUtil.getDefaultContextPath(id) : this.defaultContextPath;
    }

    public boolean doesAnyLocalSupportUndeploy() {
        // Returns true as soon as one local supports undeploy; an empty list gives false.
        for (LocalApplication local : locals) {
            if (local.undeploySupported)
                return true;
        }
        return false;
    }

    void refresh(ApplicationInfo info) {
        // Saves only when the path actually changed, so a repeated refresh with the same value
        // writes nothing.
        if (setDefaultContextPath(info.contextPath)) {
            save();
        }
    }

    private boolean setDefaultContextPath(String contextPath) {
        // A null incoming path never clears a stored one, and an equal one reports no change.
        if (contextPath == null || contextPath.equals(defaultContextPath))
            return false;
        defaultContextPath = contextPath;
        return true;
    }

    public String cleanId() {
        // Replaces spaces, colons and dots with underscores, e.g. "my app:1.0" becomes
        // "my_app_1_0".
        return this.id.replace(' ', '_').replace(':', '_').replace('.', '_');
    }

}
