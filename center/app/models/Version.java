/*
 * Stores one application version as a JPA entity whose key joins the application id and version id
 * with a hyphen, and tracks flags for download, scanning, activation and metadata. Instance
 * methods hand deployment and progress questions to Deployment, Server, Resource and the archive
 * jobs. Static helpers query LocalApplication rows to find which version is active on each server.
 * Deletion removes the dependent Resource, Activation and Diff rows (and Deployment rows when a
 * single version is deleted) before the Version rows, then deletes the archive on disk.
 */
package models;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Query;

import jobs.LocksDebugger;
import jobs.archive.ArchiveDownloader;
import jobs.archive.ArchiveScanner;
import jobs.archive.ArchiveUploader;

import org.apache.commons.io.IOUtils;

import play.Logger;
import play.db.jpa.GenericModel;

import util.HumanStringsUtil;
import util.MiscUtil;

@Entity
public class Version extends GenericModel {

    /**
     * Built by id(appId, verId): application "shop" with version "1.2" gives "shop-1.2", so the
     * same version id can exist under different applications.
     */
    @Id
    public String id;

    /**
     * Required owner; cascades cover merge, persist and refresh but not remove, so deleting a
     * version never deletes its application.
     */
    @ManyToOne(cascade = {CascadeType.MERGE, CascadeType.PERSIST, CascadeType.REFRESH})
    @JoinColumn(name = "application", nullable = false)
    public Application application;
    public String versionId;
    /**
     * Optional label; getDisplayName and getFullName fall back to versionId when it is null.
     */
    public String name;

    @OneToMany(mappedBy = "version")
    public List<Deployment> deployments = new ArrayList<Deployment>();
    public boolean available; // true za ucitane
    /**
     * Written through setScanning and reported by isBeingScanned.
     */
    public boolean scanning;
    public boolean scanned; // true za skeniranu
    public boolean activating;
    /**
     * The column default makes rows inserted without a value read as false.
     */
    @Column(nullable = false, columnDefinition = "BOOLEAN default FALSE")
    public boolean hasMetadata;
    /**
     * isNew reports true while this list is empty.
     */
    @OneToMany(mappedBy = "version")
    @OrderBy("fullPath")
    public List<Resource> resources = new ArrayList<Resource>();
    public Date added;
    public Date downloaded;

    public String deployedServerId; // id (server) na koji je aplikacija bila deployovana
    public String downloadedServerId; //id (server) sa kojeg je aplikacija downloadovana
    /**
     * deleteServerReferences clears this foreign key in bulk.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.REFRESH)
    public Server deployedServer;
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.REFRESH)
    public Server downloadedServer;

    /**
     * Only the key, owner and version id are set, so every flag starts false and both dates start
     * null.
     */
    public Version(Application webApp, String verId) {
        this.id = id(webApp.id, verId);
        this.application = webApp;
        this.versionId = verId;
    }

    public String getDisplayName() {
        return name != null ? name : versionId;
    }

    /**
     * With name "Release" and versionId "7" this gives "Release (7)".
     */
    public String getFullName() {
        return name != null ? String.format("%s (%s)", name, versionId) : versionId;
    }

    private static String id(String appId, String verId) {
        return new StringBuilder().append(appId).append("-").append(verId).toString();
    }

    /**
     * Dependent rows go first so no row still points at a version when the version rows are
     * removed.
     */
    public static void deleteAll(Application app) {
        Logger.debug("Deleting %s versions from database...", app);

        Resource.deleteAll(app);
        Activation.deleteAll(app);
        Diff.deleteAll(app);

        Logger.debug("Deleting %s versions from disk...", app);

        // Deleting each in code to cleanup archive.
        for (Version ver : app.versions)
            ver.getArchive().delete();

        // Remove all version rows of the application at once
        em().createNativeQuery("delete from Version where application = ?").setParameter(1, app.id).executeUpdate();
    }

    /**
     * Dependents are removed before super.delete so the version row goes last; the archive is
     * deleted only if the database delete did not throw.
     */
    @Override
    public Version delete() {
        Logger.debug("Deleting %s from database...", this);
        Resource.deleteAll(this);
        Deployment.deleteAll(this);
        Activation.deleteAll(this);
        Diff.deleteAll(this);
        super.delete();
        Logger.debug("Deleting %s from disk...", this);
        getArchive().delete();
        return this;
    }

    public List<Server> getServersForDeployment() {
        return Server.getServersForDeployment(application, this);
    }

    public List<Server> getServersForUndeployment() {
        return Server.getServersForUndeployment(application, this);
    }

    public long getActiveDeploymentsCount() {
        return Deployment.countActive(this);
    }

    /**
     * Loads the full active list rather than counting in the database as getActiveDeploymentsCount
     * does.
     */
    public boolean hasActiveDeployments() {
        return getActiveDeployments().size() > 0;
    }

    /**
     * Compares the server of each deployment's local application by equals and stops at the first
     * match; only the loaded deployments list is searched.
     */
    public boolean hasDeploymentOn(Server server) {
        for (Deployment d : deployments) {
            if (d.local.server.equals(server))
                return true;
        }
        return false;
    }

    public List<Deployment> getActiveDeployments() {
        return Deployment.getActive(this);
    }

    public boolean isBeingDownloaded() {
        return ArchiveDownloader.isVersionBeingDownloaded(this);
    }

    public boolean isBeingScanned() {
        return scanning;
    }

    public boolean isBeingUploaded() {
        return ArchiveUploader.isVersionBeingUploaded(this);
    }

    public boolean isBeingActivated() {
        return activating;
    }

    /**
     * An available version returns at once; otherwise the call blocks in ArchiveDownloader.
     */
    public void waitForDownloading() throws Exception {
        if (available) {
            Logger.debug("Application %s is already available.", this);
            return;
        }
        ArchiveDownloader.waitFor(this);
    }

    /**
     * A scanned version skips both waits; otherwise downloading must finish before the scanner
     * wait starts.
     */
    public void waitForScanning() throws Exception {
        if (scanned) {
            Logger.debug("Application %s is already scanned.", this);
            return;
        }
        waitForDownloading();
        ArchiveScanner.waitFor(this);
    }

    public void waitForUploading(Server server) throws Exception {
        ArchiveUploader.waitFor(this, server);
    }

    /**
     * With no deployments the result is false, as it is for isPartlyActive; one inactive
     * deployment makes a version partly but not fully active.
     */
    public boolean isFullyActive() {
        if (deployments.isEmpty())
            return false;

        for (Deployment d : deployments) {
            if (!d.isActive())
                return false;
        }
        return true;
    }

    public boolean isPartlyActive() {
        for (Deployment d : deployments) {
            if (d.isActive())
                return true;
        }
        return false;
    }

    public boolean isNew() {
        return resources.isEmpty();
    }

    public VersionInfo getVersionInfo() {
        return new VersionInfo(application.id, versionId);
    }

    public Resource getResource(String fullPath) {
        return Resource.findByName(this, fullPath);
    }

    /**
     * Cached per instance, built on the first getArchive call and never persisted.
     */
    private transient Archive archive;

    public Archive getArchive() {
        if (archive == null)
            archive = new Archive(this);
        return archive;
    }

    /**
     * Gives the application id, a space, then the display name, such as "shop 1.2".
     */
    @Override
    public String toString() {
        return new StringBuilder().append(application.id).append(" ")
                .append(getDisplayName()).toString();
    }

    /**
     * Positional parameters 1 and 2 bind the application id and server id; getSingleResult also
     * throws when no row matches.
     */
    public static Version getActiveVersion(String appId, String serverId) {
        Query query = em().createQuery("select l.active.version from LocalApplication l where l.application.id = ? and l.server.id = ?");
        query.setParameter(1, appId);
        query.setParameter(2, serverId);
        Version ver = (Version) query.getSingleResult(); //Throws exception if more than one active version
        return ver;
    }

    public static String getActiveVersionId(String appId, String serverId) {
        Query query = em().createQuery("select l.active.version.versionId from LocalApplication l where l.application.id = ? and l.server.id = ?");
        query.setParameter(1, appId);
        query.setParameter(2, serverId);
        String id = (String) query.getSingleResult(); //Throws exception if more than one active version
        return id;
    }

    /**
     * Servers A and B both on "1.2" give "1.2"; A on "1.2" and B on "1.3" give null; an empty
     * collection gives null; a null from an earlier server lets the next server's id take its
     * place.
     */
    public static String getActiveVersionId(String appId, Collection<String> serverIds) {
        String verId = null;
        for (String serverId : serverIds) {
            String vid = getActiveVersionId(appId, serverId);
            if (verId == null) {
                verId = vid;
            } else if (!verId.equals(vid)) { //Returns null if there is more than one active version
                return null;
            }
        }
        return verId;
    }

    public static List<String> getActiveVersionIds(String appId) {
        Query query = em().createQuery("select l.active.version.versionId from LocalApplication l where l.application.id = ?");
        query.setParameter(1, appId);
        List<String> ids = query.getResultList();
        return ids;
    }

    /**
     * The query is not distinct, so two servers running "1.2" give two rows and this returns null;
     * only exactly one row yields an id.
     */
    public static String getActiveVersionId(String appId) {
        List<String> ids = getActiveVersionIds(appId);
        return ids.size() == 1 ? ids.get(0) : null;
    }

    /**
     * Returns one entry per LocalApplication row on the server.
     */
    public static List<Version> getActive(Server server) {
        Query query = em().createQuery("select active.version from LocalApplication where server = ?");
        query.setParameter(1, server);
        List<Version> versions = query.getResultList();
        return versions;
    }

    /**
     * distinct collapses the entries when several servers run the same version.
     */
    public static List<Version> getActive(Application app) {
        Query query = em().createQuery("select distinct active.version from LocalApplication la where la.application = ?");
        query.setParameter(1, app);
        List<Version> versions = query.getResultList();
        return versions;
    }

    /**
     * Counts each active version of the application once, however many servers run it.
     */
    public static long getActiveCount(Application app) {
        Query query = em().createQuery("select count(id) from Version where id in (select la.active.version.id from LocalApplication la where la.application = ?)");
        query.setParameter(1, app);
        return (Long) query.getSingleResult();
    }

    /**
     * Native SQL clears both foreign keys and leaves the string fields deployedServerId and
     * downloadedServerId unchanged.
     */
    public static void deleteServerReferences(Server server) {
        em().createNativeQuery("update Version set deployedServer_id = null where deployedServer_id = :server_id")
                .setParameter("server_id", server.id).executeUpdate();
        em().createNativeQuery("update Version set downloadedServer_id = null where downloadedServer_id = :server_id")
                .setParameter("server_id", server.id).executeUpdate();
    }

    /**
     * Returns the version ids of the local application's deployments whose versions are not yet
     * available.
     */
    public static List<String> getNotAvailableVersionIds(LocalApplication local) {
        // Get ids of not available versions for given local
        JPAQuery query = Version.find("select version.versionId from Deployment d where d.local = ? and d.version.available = false",
                local);
        return query.fetch();
    }

    /**
     * A bulk JPQL update by id; an instance already loaded in the same persistence context keeps
     * its old scanning value until refreshed.
     */
    public static void setScanning(Boolean scanning, String id) {
        Query query = em().createQuery("UPDATE Version SET scanning = :scanning WHERE id = :id");
        query.setParameter("scanning", scanning)
                .setParameter("id", id)
                .executeUpdate();
    }

    public static void setScanned(Boolean scanned, String id) {
        Query query = em().createQuery("UPDATE Version SET scanned = :scanned WHERE id = :id");
        query.setParameter("scanned", scanned)
                .setParameter("id", id)
                .executeUpdate();
    }

    public static void setHasMetadata(Boolean hasMetadata, String id) {
        Query query = em().createQuery("UPDATE Version SET hasMetadata = :hasMetadata WHERE id = :id");
        query.setParameter("hasMetadata", hasMetadata)
                .setParameter("id", id)
                .executeUpdate();
    }

    public static Version get(Application webApp, String verId) {
        return get(webApp.id, verId);
    }

    /**
     * findById returns null when no row has the derived key; on any exception the lock state is
     * dumped for diagnosis before the exception is rethrown.
     */
    public static Version get(String appId, String verId) {
        try {
            return Version.<Version>findById(id(appId, verId));
        } catch (Exception e) {
            LocksDebugger.dumpLocks();
            throw MiscUtil.rethrow(e);
        }
    }

    /**
     * The new version is saved at once, so a later get for the same key in this transaction finds
     * it.
     */
    public static Version getOrCreate(Application webApp, String verId) {
        Version ver = get(webApp, verId);
        if (ver == null) {
            ver = new Version(webApp, verId);
            ver.save();
        }
        return ver;
    }

    /**
     * The name must match exactly and is checked only within the given application.
     */
    public static boolean containsName(String appId, String name) {
        return count("from Version where application.id = ? and name = ?", appId, name) > 0;
    }

    /**
     * Mixes the parent hash with the id hash, matching the fields that equals compares.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Requires the parent equality, the same runtime class and equal ids, where two null ids count
     * as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        Version other = (Version) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    public String getHumanFileSize() {
        // File.length returns 0 for a missing archive file, so the formatted size is then zero.
        long bytes = getArchive().getFile().length();
        return HumanStringsUtil.getHumanFileSize(bytes);
    }

    public String getHumanDateAdded() {
        return HumanStringsUtil.getHumanDateInPast(added);
    }

    /**
     * Reads the whole file into a buffer sized by the file length and decodes it as UTF-8; an
     * IOException, such as a missing file, is logged and replaced by the placeholder text.
     */
    public String getMetadataAsString() {
        File metadataFile = getArchive().getMetadataFile();
        InputStream is = null;
        try {
            is = new FileInputStream(metadataFile);
            byte[] fileContent = new byte[(int) metadataFile.length()];
            is.read(fileContent);
            return new String(fileContent, "UTF-8");
        } catch (IOException e) {
            Logger.error(e, e.getMessage());
            return "Metadata not found";
        } finally {
            // closeQuietly accepts the null stream left when opening the file failed.
            IOUtils.closeQuietly(is);
        }
    }
}
