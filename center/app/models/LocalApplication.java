/*
 * Keeps one database row per application and server pair, mirroring what a server reports about
 * that application in an ApplicationInfo. The public refresh either joins the caller's transaction
 * or locks the application id and opens its own. It then finds or creates the row. The private
 * refresh copies the reported fields, saves only when something changed, syncs URLs, versions and
 * deployments, and queues background downloads for versions whose archives are missing. The delete
 * paths clear the active deployment before removing deployments, URLs and rows.
 */
package models;

import bus.ApplicationLock;
import bus.task.ApplicationInfo;
import bus.task.ApplicationInfo.ApplicationVersionInfo;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import jobs.LocksDebugger;
import jobs.archive.ArchiveDownloader;

import models.exceptions.ActivatingException;

import play.Logger;
import play.db.jpa.GenericModel;
import play.db.jpa.JPA;
import play.db.jpa.JPABase;
import play.db.jpa.JPAPlugin;
import play.db.jpa.JPQL;
import play.db.jpa.Model;
import play.db.jpa.Transactional;
import play.exceptions.JPAException;
import play.mvc.Scope;

import util.BackgroundPlugin;
import util.MiscUtil;
import util.TransactionalEnhancer;

@Entity
public class LocalApplication extends Model {

	@ManyToOne
	@JoinColumn(name="application", nullable=false)
	public Application application;
	
	@ManyToOne
	@JoinColumn(name="server", nullable=false)
	public Server server;
	
	/**
	 * Points at one of this row's deployments or is null. Every delete path clears it before the
	 * deployment it may reference is removed.
	 */
	@ManyToOne
	@JoinColumn(name="active", nullable=true)
	public Deployment active;
	public Date updated;
	public boolean running;
	public boolean dirty;
	@Column(columnDefinition="boolean default false")
	public boolean editVersionMode;
	@Lob
	public String localPath;
	@OneToMany(mappedBy = "local")
	public List<Deployment> deployments = new ArrayList<Deployment>();
	public String contextPath;
	@OneToMany(mappedBy = "local")
	public List<ApplicationUrl> urls = new ArrayList<ApplicationUrl>();
	@Column(columnDefinition="boolean default false")
	public boolean undeploySupported;
	
	/**
	 * Each private setter returns true only when the value actually changes, so refresh can
	 * combine them into one decision about saving.
	 */
	private boolean setActive(Deployment a) {
		if (active==a || (active!=null && active.equals(a))) 
			return false;
		active = a;
		return true;
	}
	private boolean setUpdated(Long a) {
		// Compares epoch milliseconds, with null matching null. For example, a stored time of 1000
		// ms and an argument of 1000L count as unchanged and return false.
		if (updated==null ? a==null : Long.valueOf(updated.getTime()).equals(a)) 
			return false;
		updated = a==null ? null : new Date(a);
		return true;
	}
	private boolean setRunning(boolean a) {
		if (running==a) 
			return false;
		running = a;
		return true;
	}
	private boolean setDirty(boolean a) {
		if (dirty==a) 
			return false;
		dirty = a;
		return true;
	}
	private boolean setEditVersionMode(boolean a) {
		if (editVersionMode==a) 
			return false;
		editVersionMode = a;
		return true;
	}
	private boolean setLocalPath(String a) {
		if (localPath!=null && localPath.equals(a)) 
			return false;
		localPath = a;
		return true;
	}
	private boolean setContextPath(String a) {
		if (contextPath==a || (contextPath != null && contextPath.equals(a))) 
			return false;
		contextPath = a;
		return true;
	}
	public boolean setUndeploySupported(boolean a) {
		if (undeploySupported==a) 
			return false;
		undeploySupported = a;
		return true;
	}
	
	/**
	 * Redeploy needs undeploy support on this application and deploy support on the server.
	 * Offline update additionally needs the server to support restart.
	 */
	public boolean isRedeploySupported() {
		return undeploySupported && server.deploySupported;
	}
	public boolean isOfflineUpdateSupported() {
		return isRedeploySupported() && server.isRestartSupported();
	}
	
	public void checkOfflineUpdateSupport() throws ActivatingException {
		// The checks run in order and each failure overwrites the message, so only the last
		// failing capability is reported. If undeploy and restart are both unsupported, the text
		// is "Restarting is not supported."
		String msg = null;
		if (!undeploySupported)
			msg = "Undeploying is not supported.";
		if (!server.deploySupported) 
			msg = "Deploying is not supported.";
		if (!server.isRestartSupported()) 
			msg = "Restarting is not supported.";
		if (msg != null)
			throw new ActivatingException(String.format("Offline update of application '%s' is not supported on '%s' (%s): %s", 
					application.id, server.name, server.id, msg));
			
	}
	
	private static LocalApplication getOrCreate(String appId, String type, String serverId) {
      // On any failure, including a lock timeout while finding or saving, the current locks are
      // dumped for diagnosis and the exception is rethrown.
      try {
		LocalApplication la = find(appId, serverId);
		if (la==null) {
			la = new LocalApplication();
			la.application = Application.getOrCreate(appId, type);
			la.server = (Server) Server.findById(serverId);
			la.save();
		}
		return la;
      } catch (Exception e) {
	      LocksDebugger.dumpLocks();
	      throw MiscUtil.rethrow(e);
      }
	}

	public static LocalApplication find(Application application, Server server) {
		return (LocalApplication) find("from LocalApplication where application = ? and server = ?", 
				new Object[]{application, server}).first();
	}
	
	public static LocalApplication find(String appId, String serverId) {
		return (LocalApplication) find("from LocalApplication where application.id = ? and server.id = ?", 
				new Object[]{appId, serverId}).first();
	}
	
	public static List<LocalApplication> getActive(Server server) {
		return JPA.em().createQuery("from LocalApplication where server = ? and active is not null")
				.setParameter(1, server)
				.getResultList();
	}

	/**
	 * Nulls and saves active first so that the row no longer refers to a deployment that
	 * Deployment.deleteAll is about to remove.
	 */
	@Override
	public LocalApplication delete() {
		if (active != null) {
			active = null;
			save();
		}
		Deployment.deleteAll(this);
		ApplicationUrl.deleteAll(this);
		return super.delete();
	}
	
	public static void deleteAll(Server server) {
		// Native SQL is used for the bulk update. Active is nulled before deployments are deleted,
		// and deployments and URLs go before the LocalApplication rows that they reference.
		JPA.em().createNativeQuery("update LocalApplication set active = null where server = ?")
			.setParameter(1, server.id)
			.executeUpdate();
		Deployment.deleteAll(server);
		ApplicationUrl.deleteAll(server);
		JPA.em().createNativeQuery("delete from LocalApplication where server = :server_id")
			.setParameter("server_id", server.id)
			.executeUpdate();
	}

	public static void deleteAll(Application application) {
		JPA.em().createNativeQuery("update LocalApplication set active = null where application = ?")
			.setParameter(1, application.id)
			.executeUpdate();
		Deployment.deleteAll(application);
		ApplicationUrl.deleteAll(application);
		JPA.em().createNativeQuery("delete from LocalApplication where application = ?")
			.setParameter(1, application.id)
			.executeUpdate();
	}

	public static void refresh(String serverId, ApplicationInfo app) {
		// Inside an existing transaction the work runs there without locking. Otherwise the
		// per-application lock serialises concurrent refreshes of the same application id across
		// servers.
		if (hasTx()) {
			refreshInternal(serverId, app);
		} else {
			ApplicationLock.lock(app.id);
			try {
				refreshOpenTx(serverId, app);
			} finally {
				ApplicationLock.unlock(app.id);
			}
		}
	}

	private static void refreshOpenTx(String serverId, ApplicationInfo app) {
		try {
			// Commits via closeTx(false) after success. The finally block calls closeTx(true) so
			// that a failure inside refreshInternal rolls back instead of leaving the transaction
			// open.
			TransactionalEnhancer.startTx(false);
			refreshInternal(serverId, app);
			JPAPlugin.closeTx(false);
		} finally {
			JPAPlugin.closeTx(true);
		}
	}

    /**
     * JPA.em() throws JPAException when no entity manager is bound to the current thread, so the
     * call serves only as a probe.
     */
    private static boolean hasTx() {
    	boolean result = false;
    	try {
    		JPA.em();
    		result = true;
    	} catch (JPAException e) { }
	    return result;
    }

	public static void refreshInternal(String serverId, ApplicationInfo app) {
		Logger.debug("Updating application %s on %s...", app.id, serverId);
		getOrCreate(app.id, app.type, serverId).refresh(app);
	}
	
	/**
	 * The bitwise |= is used so that every setter runs, even after an earlier one has already
	 * reported a change; a short-circuit would skip the remaining updates.
	 */
	@SuppressFBWarnings(value="NS_DANGEROUS_NON_SHORT_CIRCUIT", justification = "intentional | instead of ||")
	private void refresh(ApplicationInfo app) {
		// Updates the shared Application before this server-specific row.
		application.refresh(app);
		boolean needsSave = false;
		needsSave |= setUpdated(app.updated);
		needsSave |= setRunning(app.running);
		needsSave |= setDirty(app.dirty);
		needsSave |= setEditVersionMode(app.editMode);
		needsSave |= setLocalPath(app.localPath);
		needsSave |= setContextPath(app.contextPath);
		needsSave |= setUndeploySupported(app.undeploySupported);
		if (needsSave) 
			save();
		ApplicationUrl.refreshApplicationUrls(this, app.urls);		
		refreshDeployments(app);
		downloadMissingVersions();
	}
	
	private void refreshDeployments(ApplicationInfo app) {
		// Removes deployments whose version id is no longer reported. If the removed deployment is
		// the active one, active is cleared and saved before the delete.
		for (Deployment d : deployments)
			if (!app.versions.containsKey(d.version.versionId)) {
				if (active!=null && active.id.equals(d.id)) {
					active = null;
					save();
				}
				d.delete();
			}
		// Ensures that a Version and a Deployment exist for each reported version. Active moves to
		// the deployment whose version id equals app.activeVersion, saving only when it changes.
		for (ApplicationVersionInfo verInfo : app.versions.values()) {
			Version ver = refreshVersion(verInfo);
			Deployment d = refreshDeployment(ver);
			if (verInfo.id.equals(app.activeVersion) && setActive(d)) 
				save();
		}
		// A report without an active version clears active. If activeVersion names a version that
		// is missing from versions, active is left unchanged.
		if (app.activeVersion==null && setActive(null)) 
			save();
	}

	private Version refreshVersion(ApplicationVersionInfo verInfo) {
		// A new Version takes its added date and deploying server id from the report. An existing
		// one only gets its deployedServer or downloadedServer link filled in when the stored id
		// matches this server but the reference is still null.
		String versionId = verInfo.id;
		Version ver = Version.get(application, versionId);
		if (ver==null) {
			ver = new Version(application, versionId);
			if (verInfo.added!=null) 
				ver.added = new Date(verInfo.added);
			ver.deployedServerId = verInfo.serverDeployed;
			if (ver.deployedServerId!=null) 
				ver.deployedServer = (Server) Server.findById(ver.deployedServerId);
			ver.save();
		} else {
			boolean save = false;
			String serverId = server.id;
			if (ver.deployedServer == null && serverId.equals(ver.deployedServerId)) {
				ver.deployedServer = server;
				save=true;
			}
			if (ver.downloadedServer == null && serverId.equals(ver.downloadedServerId)) {
				ver.downloadedServer = server;
				save=true;
			}
			if (save) ver.save();
		}
		return ver;
	}

	private Deployment refreshDeployment(Version ver) {
		// A deployment is looked up by server and version, so each version has at most one
		// Deployment per server through this path.
		Deployment d = Deployment.get(server, ver);
		if (d == null) {
			Logger.debug("Found %s on %s.", ver, server.name);
			d = new Deployment(this, ver);
			d.save();
		}
		return d;
	}

	private void downloadMissingVersions() {
		// These values are captured as finals because the Runnable runs later on the background
		// plugin, outside this transaction. An empty list queues nothing.
		final String appId = application.id;
		final List<String> notAvailableVerIds = Version.getNotAvailableVersionIds(this);
		if (notAvailableVerIds.isEmpty()) 
			return;
		BackgroundPlugin.add(new Runnable() {
				@Override
				public void run() {
					ArchiveDownloader.addVersionForDownload(appId, notAvailableVerIds);
				}
				@Override
				public String toString() {
					// Describes the task in the singular for one version and lists all ids
					// otherwise, for example "Add app archives [v1, v2] for downloading."
					if (notAvailableVerIds.size()==1)
						return String.format("Add %s archive %s for downloading.", appId, notAvailableVerIds.get(0));
					else
						return String.format("Add %s archives %s for downloading.", appId, notAvailableVerIds);
				}
			});
	}

	// Generated accessors...	
		
	/**
	 * Returns property 'application'.
	 */
	public Application getApplication() {
		return application;
	}

	/**
	 * Assigns property 'application'.
	 * 
	 * @param application
	 *            application new value to be assigned
	 */
	public void setApplication(Application application) {
		this.application = application;
	}

	/**
	 * Returns property 'server'.
	 */
	public Server getServer() {
		return server;
	}

	/**
	 * Assigns property 'server'.
	 * 
	 * @param server
	 *            server new value to be assigned
	 */
	public void setServer(Server server) {
		this.server = server;
	}

	/**
	 * Returns property 'updated'.
	 */
	public Date getUpdated() {
		return updated;
	}

	/**
	 * Returns property 'running'.
	 */
	public boolean getRunning() {
		return running;
	}

	/**
	 * Returns property 'dirty'.
	 */
	public boolean getDirty() {
		return dirty;
	}

	/**
	 * Returns property 'editVersionMode'.
	 */
	public boolean getEditVersionMode() {
		return editVersionMode;
	}

	/**
	 * Returns property 'localPath'.
	 */
	public String getLocalPath() {
		return localPath;
	}

	/**
	 * Returns property 'deployments'.
	 */
	public List getDeployments() {
		// Returns the entity's own list, not a copy, so changes made through it affect this
		// entity's collection.
		return deployments;
	}

	/**
	 * Assigns property 'deployments'.
	 * 
	 * @param deployments
	 *            deployments new value to be assigned
	 */
	public void setDeployments(List deployments) {
		this.deployments = deployments;
	}

	/**
	 * Returns property 'contextPath'.
	 */
	public String getContextPath() {
		return contextPath;
	}

	/**
	 * Returns property 'urls'.
	 */
	public List getUrls() {
		return urls;
	}

	/**
	 * Assigns property 'urls'.
	 * 
	 * @param urls
	 *            urls new value to be assigned
	 */
	public void setUrls(List urls) {
		this.urls = urls;
	}

	/**
	 * Returns property 'undeploySupported'.
	 */
	public boolean getUndeploySupported() {
		return undeploySupported;
	}
}
