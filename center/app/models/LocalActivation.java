/*
 * Links an Activation to the Server it applies to, recording oldVersionId and contextPath for that
 * server, and offers bulk deletes scoped by server, by application or by version.
 */
package models;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import play.db.jpa.JPA;
import play.db.jpa.Model;

@Entity
public class LocalActivation extends Model {

  @ManyToOne
  @JoinColumn(name = "activation", nullable = false)
  public Activation activation;

  @ManyToOne
  @JoinColumn(name = "server", nullable = false)
  public Server     server;

  public String     oldVersionId;

  public String     contextPath;

  /**
   * Deletes run as native SQL, so they skip JPA lifecycle handling and leave any LocalActivation
   * already loaded in the current EntityManager out of date; executeUpdate needs an active
   * transaction.
   */
  public static void deleteAll(Server server) {
    JPA.em().createNativeQuery("delete from LocalActivation where server = ?").setParameter(1, server.id).executeUpdate();
  }

  /**
   * Walks from Version to Activation through nested subqueries, so the local activations of every
   * version of the application go in one statement.
   */
  public static void deleteAll(Application app) {
    JPA.em().createNativeQuery("delete from LocalActivation where activation in (" + "select id from Activation where version in ("
        + "select id from Version where application = ?))").setParameter(1, app.id).executeUpdate();
  }

  /**
   * Like the application form, but limited to the activations of this one version.
   */
  public static void deleteAll(Version version) {
    JPA.em().createNativeQuery("delete from LocalActivation where activation in (" + "select id from Activation where version = ?)")
        .setParameter(1, version.id).executeUpdate();
  }

  public Activation getActivation() {
    return activation;
  }

  public void setActivation(Activation activation) {
    this.activation = activation;
  }

  public Server getServer() {
    return server;
  }

  public void setServer(Server server) {
    this.server = server;
  }

  public String getOldVersionId() {
    return oldVersionId;
  }

  public void setOldVersionId(String oldVersionId) {
    this.oldVersionId = oldVersionId;
  }

  public String getContextPath() {
    return contextPath;
  }

  public void setContextPath(String contextPath) {
    this.contextPath = contextPath;
  }

}
