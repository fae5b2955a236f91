/*
 * Maps the join table linking users to privileges, one row per pair, with both sides required and
 * the pair unique. User.addPrivilege creates and saves rows, and User.removePrivilege finds them
 * with get() and deletes them. toString reads the username and privilege name, so it expects both
 * references to be set.
 */
package models;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import play.db.jpa.JPA;
import play.db.jpa.JPQL;
import play.db.jpa.Model;
import play.mvc.Scope;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames={"user_id", "privilege_name"}))
public class UserPrivilege extends Model {

	@ManyToOne
	@JoinColumn(nullable=false)
	public User user;

	@ManyToOne
	@JoinColumn(nullable=false)
	public Privilege privilege;

	// Matches by entity reference; getSingleResult throws NoResultException if the pair has no
	// row.
	public static UserPrivilege get(User user, Privilege privilege) {
		Query q = JPA.em().createQuery("from UserPrivilege where user = ? and privilege = ?")
			.setParameter(1, user)
			.setParameter(2, privilege);
		return (UserPrivilege) q.getSingleResult();
	}
	
	public UserPrivilege(User user, Privilege privilege) {
		this.user = user;
		this.privilege = privilege;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("user = ").append(this.user.username).append(", ");
		result.append("privilege = ").append(this.privilege.name);
		return result.toString();
	}
	
	// No-argument constructor for JPA; it leaves both references null until set.
	public UserPrivilege() {}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Privilege getPrivilege() {
		return privilege;
	}

	public void setPrivilege(Privilege privilege) {
		this.privilege = privilege;
	}
}
