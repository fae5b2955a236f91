package models;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import play.db.jpa.JPA;
import play.db.jpa.Model;

/**
 * A deployment is the fact that an application of a server has a given active version.
 */

@Entity
@Table(uniqueConstraints=@UniqueConstraint(columnNames={"local", "version"}))
public class Deployment extends Model {

	// The unique constraint on (local, version) lets a local application hold a given version at
	// most once.
	@ManyToOne
	@JoinColumn(name = "local", nullable = false)
	public LocalApplication local;

	@ManyToOne
	@JoinColumn(name = "version", nullable = false)
	public Version version;

	/**
	 * Get the deployment which interest us (i.e. the pair server & version)
	 * or null if it doesn't exist.
	 */
	public static Deployment get(Server server, Version version) {
		// Stays null when no row matches, since the NoResultException from getSingleResult is
		// swallowed.
		Deployment deployment = null;
		try {
			Query query = JPA.em().createQuery("from Deployment where local.server = ? and version = ?").setParameter(1, server).setParameter(2, version);
			deployment = (Deployment) query.getSingleResult();
		} catch (NoResultException e) {}

		return deployment;
	}

	/**
	 * Get all active deployments for a given server
	 */
	public static List<Deployment> getActive(Server server) {
		// Each local application holds at most one active deployment; this collects that reference
		// for each local application of the server.
		return JPA.em().createQuery("select active from LocalApplication where server = ?").setParameter(1, server).getResultList();
	}

	/**
	 * Get all active deployments for a given application
	 */
	public static List<Deployment> getActive(Application application) {
		return JPA.em().createQuery("select active from LocalApplication where application = ?").setParameter(1, application).getResultList();
	}

	/**
	 * Count nb of active deployments of given application
	 */
	public static long countActive(Application application) {
		// count(active) counts only non-null values, so local applications without an active
		// deployment are left out.
		return (Long) JPA.em().createQuery("select count(active) from LocalApplication where application = ?").setParameter(1, application).getSingleResult();
	}

	/**
	 * Count nb of connected and active deployments of given application
	 */
	public static long countActiveConnected(Application application) {
		// Same count, limited to servers whose agent is connected.
		return (Long) JPA.em().createQuery("select count(active) from LocalApplication where application = ? and server.agentConnected = true").setParameter(1, application).getSingleResult();
	}

	/**
	 * Get all active deployments for a given version
	 */
	public static List<Deployment> getActive(Version version) {
		// The path l.active.version makes an inner join, so local applications with no active
		// deployment never match.
		return JPA.em().createQuery("select l.active from LocalApplication l where l.active.version = ?").setParameter(1, version).getResultList();
	}

	/**
	 * Count nb of active deployments of a version.
	 */
	public static long countActive(Version version) {
		return (Long) JPA.em().createQuery("select count(l.active) from LocalApplication l where l.active.version = ?").setParameter(1, version).getSingleResult();
	}

	/**
	 * Delete all deployments of given server
	 */
	public static void deleteAll(Server server) {
		// Native delete by raw id in one statement, without loading the deployments.
		JPA.em().createNativeQuery("delete from Deployment where local in (select id from LocalApplication where server = ?)").setParameter(1, server.id).executeUpdate();
	}

	/**
	 * Delete all deployments of given application
	 */
	public static void deleteAll(Application application) {
		JPA.em().createNativeQuery("delete from Deployment where local in (select id from LocalApplication where application = ?)").setParameter(1, application.id).executeUpdate();
	}

	/**
	 * Delete all deployments for this local application
	 */
	public static void deleteAll(LocalApplication local) {
		JPA.em().createNativeQuery("delete from Deployment where local = ?").setParameter(1, local.id).executeUpdate();
	}

	/**
	 * Delete all deployments of given version
	 */
	public static void deleteAll(Version version) {
		JPA.em().createNativeQuery("delete from Deployment where version = ?").setParameter(1, version.id).executeUpdate();
	}


	public Deployment(LocalApplication local, Version version) {
		this.local = local;
		this.version = version;
	}

	/**
	 * Is this deployment active ?
	 * In other words, is this the active deployment of its local application ?
	 */
	public boolean isActive() {
		Deployment active = local.active;
		// Compares ids rather than references, so separately loaded copies of the same row still
		// match; false when the local application has no active deployment.
		return active != null && id.equals(active.id);
	}
}
