package controllers;

import java.util.Set;

import javax.persistence.NoResultException;

import models.User;

import org.apache.commons.lang.StringUtils;

import play.Logger;
import play.cache.Cache;
import play.exceptions.UnexpectedException;
import play.jobs.Job;

/*
 * Extension of Secure.Security that checks the user's password and
 * caches the permissions of the logged in user.
 */
public class LRSecurity extends Secure.Security {

	/*
	 * (non-Javadoc)
	 * @see controllers.Secure.Security#authenticate(java.lang.String, java.lang.String)
	 */

	static boolean authenticate(String username, String password) {
		// An unknown username raises NoResultException, which is answered as a failed login.
		try {
			/*
			 * We check if the password given is correct
			 */
			User user = User.findByUsername(username);
			return user.passwordEquals(password);

		} catch (NoResultException e) {
			return false;
		}

	}
	
	/**
	 * Return the username associated with the authToken
	 * @param authToken
	 * @return the username, or null if no user has this token
	 */
	static String authenticateByToken(String authToken) {
		try {
			// A token that matches no user yields null rather than an exception.
			return User.findByAuthToken(authToken).username;

		} catch (NoResultException e) {
			return null;
		}
	}

	
	/*
	 * (non-Javadoc)
	 * @see controllers.Secure.Security#checkNot(java.lang.String)
	 */

	static boolean checkNot(String permission) {
		return !check(permission);
	}

	/*
	 * (non-Javadoc)
	 * @see controllers.Secure.Security#check(java.lang.String)
	 */

	static boolean check(String permission) {
		final Set<String> permissions = getPermissions();
		if (permissions != null) {
			// The permission is a comma-separated list and any single match grants access, e.g.
			// "a,b" passes for a user holding only "b".
			for (String p : StringUtils.split(permission, ',')) {
				if (permissions.contains(p))
					return true;
			}
		}
		// Without a logged-in user every check fails.
		return false;
	}

	/*
	 * Find the permissions belonging to the logged in user. This is a general
	 * method independent of the existence of check methods.
	 */
	private static Set<String> getPermissions() {
		final String username = connected();
		if (username == null)
			return null;
		// Same key format as flush(); change both together.
		final String key = "permissions_" + username;
		Set<String> permissions = Cache.get(key, Set.class);
		if (permissions == null) {
			permissions = findPermissions(username);
			// A null result means the user row is gone, so the session is ended instead of caching
			// anything.
			if (permissions == null) {
				Logger.debug(
						"Logged in user %s was not found in database any more.",
						username);
				try {
					Secure.invalidate();
				} catch (Throwable e) {
					// Errors are only logged, so the caller still gets null and the check is
					// denied.
					Logger.error(e, "Could not invalidate session:");
				}
				return null;
			}
			Cache.set(key, permissions);
		}
		return permissions;
	}

	/*
	 * Loads the permissions in a Job and waits for its result.
	 */
	private static Set<String> findPermissions(String username) {
		try {
			// Blocks until the Job finishes; any failure surfaces as UnexpectedException.
			return new FindPermissionsJob(username).now().get();
		} catch (Exception e) {
			throw new UnexpectedException(e);
		}
	}

	private static class FindPermissionsJob extends Job<Set<String>> {
		private String username;

		public FindPermissionsJob(String username) {
			this.username = username;
		}

		@Override
		public Set<String> doJobWithResult() throws Exception {
			Set<String> result = null;
			try {
				// Stays null for a missing user, which getPermissions() treats as a deleted
				// account.
				result = User.findByUsername(username).getPermissions();
			} catch (NoResultException e) {
				// user does not exist any more
			}
			return result;
		}
	}

	/**
	 * Must be called after a user's permissions change, or the cached set stays in use.
	 */
	static void flush(String username) {
		final String key = "permissions_" + username;
		Cache.delete(key);
	}

}
