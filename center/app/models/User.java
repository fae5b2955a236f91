/*
 * Stores application accounts as JPA entities whose password is kept only as an MD5 hex digest and
 * whose auth token is a random UUID that is unique across users. The constructor hashes the
 * password and draws a token, and that token draw queries the database, so it needs an active JPA
 * context. Privileges are held through UserPrivilege join rows: the add and remove methods update
 * both in-memory lists and persist or delete the row. save() reports any underlying constraint
 * violation as UsernameExistsException.
 */
package models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.PersistenceException;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.apache.commons.codec.digest.DigestUtils;
import org.hibernate.exception.ConstraintViolationException;

import play.Logger;
import play.db.jpa.JPA;
import play.db.jpa.JPQL;
import play.db.jpa.Model;
import play.mvc.Scope;

@Entity
@Table(uniqueConstraints = { @UniqueConstraint(columnNames="username"), @UniqueConstraint(columnNames="authToken") })
public class User extends Model {

	// Unchecked, so callers of save() are not forced to catch it.
	public static class UsernameExistsException extends RuntimeException {}

	public static final int USERNAME_MIN_LENGTH = 4;
	public static final int USERNAME_MAX_LENGTH = 16;
	
	public static final int PASSWORD_MIN_LENGTH = 4;
	public static final int PASSWORD_MAX_LENGTH = 16;
	
	public static final String MSG_USERNAME_ALREADY_EXISTS = "username.already.exists";
	public static final String MSG_USER_CREATED = "user.created";
	public static final String MSG_USER_DELETED = "user.deleted";
	public static final String MSG_PASSWORD_MISMATCH = "user.passwordMismatch";

	public String username;
	public String password;
	public String authToken;
	
	// Privileges cascade with the user, so deleting a user also deletes its join rows.
	@OneToMany(mappedBy = "user", cascade = CascadeType.ALL)
	public List<UserPrivilege> userPrivileges;
	
	// getSingleResult throws NoResultException when no user has this username rather than
	// returning null.
	public static User findByUsername(String username) {
		return (User)JPA.em().createQuery("from User where username = ?")
			.setParameter(1, username)
			.getSingleResult();
	}

	public static User findByAuthToken(String authToken) {
		return (User)JPA.em().createQuery("from User where authToken = ?")
			.setParameter(1, authToken)
			.getSingleResult();
	}
	
	private static boolean containsAuthToken(String authToken) {
		return User.count("from User where authToken = ?", new Object[] { authToken }) > 0;
	}

	// Order matters: the username is set first so the token log line can name the user, and
	// generateAuthToken runs a count query.
	public User(String username, String plainPassword) {
		this.userPrivileges = new ArrayList<UserPrivilege>();
		this.username = username;
		setPassword(plainPassword);
		generateAuthToken();
	}
	
	@Override
	public User save() {
		try {
			return super.save();
		} catch (PersistenceException e) {
			// Any constraint violation is mapped here, including one on authToken, not just the
			// username constraint.
			if (e.getCause() instanceof ConstraintViolationException) {
				throw new User.UsernameExistsException();
			}
			throw e;
		}
	}
	
	public void setPassword(String plain) {
		this.password = passwordHex(plain);
	}
	
	// Compares digests, e.g. passwordEquals("abcd") hashes "abcd" and checks it against the stored
	// hex string.
	public boolean passwordEquals(String plain) {
		String hashed = passwordHex(plain);
		return hashed.equals(this.password);
	}
	
	public static String passwordHex(String plain) {
		return DigestUtils.md5Hex(plain);
	}
	
	public void addPrivilege(Privilege privilege) {
		UserPrivilege up = new UserPrivilege(this, privilege);
		this.userPrivileges.add(up);
		// Both sides are updated so the loaded Privilege and this User agree before the row is
		// saved; adding an existing pair fails on the user/privilege unique constraint.
		privilege.userPrivileges.add(up);
		up.save();
	}

	public void removePrivilege(Privilege privilege) {
		// Throws NoResultException if this user does not hold the privilege, before either list is
		// touched.
		UserPrivilege up = UserPrivilege.get(this, privilege);
		this.userPrivileges.remove(up);
		privilege.userPrivileges.remove(up);
		up.delete();
	}

	public void addPermission(String permission) {
		// The permission string is used as the Privilege id.
		Privilege privilege = (Privilege) Privilege.findById(permission);
		addPrivilege(privilege);
	}

	public void removePermission(String permission) {
		Privilege privilege = (Privilege) Privilege.findById(permission);
		removePrivilege(privilege);
	}

	public Set<String> getPermissions() {
		// A set, so names are returned once each.
		Set<String> result = new HashSet<String>();
		for (UserPrivilege up : this.userPrivileges) {
			result.add(up.privilege.name);
		}
		return result;
	}

	public void generateAuthToken() {
		String token;
		// Draws UUIDs until one is not already stored, with one count query per attempt.
		do {
			token = UUID.randomUUID().toString();
			Logger.debug("Generated auth token for %s", this.username);
		} while (User.containsAuthToken(token));
		this.authToken = token;
	}
	
	public User() {}

	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getPassword() {
		return password;
	}

	public String getAuthToken() {
		return authToken;
	}
	
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public List getUserPrivileges() {
		return userPrivileges;
	}
	
	public void setUserPrivileges(List userPrivileges) {
		this.userPrivileges = userPrivileges;
	}
}
