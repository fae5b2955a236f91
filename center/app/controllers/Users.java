/*
 * Serves the user-administration screens: listing users, viewing one, creating and deleting
 * accounts, regenerating an auth token, and changing passwords and permission sets. Every action
 * runs behind the Secure interceptor and requires the user-management permission. Changing actions
 * report results through flash messages and end by calling index or view. In Play 1 that call
 * issues a redirect and stops the current action, so a guard branch that calls one never falls
 * through. The private validators and savers share Play's per-request Validation state, and update
 * handles the password before it saves permissions.
 */
package controllers;

import controllers.util.At;
import controllers.util.Check;
import controllers.util.Tab;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import models.Event;
import models.EventType;
import models.Permission;
import models.User;

import org.apache.commons.lang.StringUtils;

import play.Logger;
import play.data.validation.Equals;
import play.data.validation.MaxSize;
import play.data.validation.MinSize;
import play.data.validation.Required;
import play.data.validation.Validation;
import play.db.jpa.Transactional;
import play.i18n.Messages;
import play.mvc.With;

@With(Secure.class)
@Check(Permission.MANAGE_USERS)
@At(Tab.CONFIGURATION)
public class Users extends BaseController {

	@Transactional(readOnly = true)
	public static void index() {
		// Loads every user with no paging and hands the list to the template as users.
		List<User> users = User.findAll();
		render(users);
	}

	@Transactional(readOnly = true)
	public static void view(String username) {
		User user = User.findByUsername(username);
		Set<String> permissions = user.getPermissions();
		// Passing every Permission constant beside the granted names lets the template show one
		// entry per constant and mark the granted ones.
		Collection<Permission> allPermissions = Arrays.asList(Permission.values());

		render(user, permissions, allPermissions);
	}

	public static void generateAuthToken(String username) {
		User user = User.findByUsername(username);
		// The new token is saved, and the view call then redirects to the detail page where it can
		// be seen.
		user.generateAuthToken();
		user.save();
		flash.success("Authentication token sucessfully regenerated.");
		view(username);
	}

	public static void saveNew(
			@Required
			@MinSize(User.USERNAME_MIN_LENGTH)
			@MaxSize(User.USERNAME_MAX_LENGTH)
			String username,

			@Required
			@MinSize(User.PASSWORD_MIN_LENGTH)
			@MaxSize(User.PASSWORD_MAX_LENGTH)
			String password,

			@Required
			@Equals(value="password", message="user.passwordMismatch")
			String passwordRetry) {

		// The parameter annotations have already been checked by this point. On error,
		// params.flash and Validation.keep carry the input and errors across the redirect that
		// index performs, so the form can be shown again.
		if (Validation.hasErrors()) {
			params.flash();
			Validation.keep();
			index();
		}

		User user = new User(username,password);
		try {
			// A taken name makes save throw UsernameExistsException, and the catch redirects to
			// index, so the success lines below run only for a new account.
			user.save();
		} catch (User.UsernameExistsException e) {
			flash.error(Messages.get("username.already.exists" ,username));
			Validation.keep();
			index();
		}

		flash.success(Messages.get("user.created", username));
		// Records an audit event for the created account after the flash message is set.
		Event.add(EventType.USER_CREATED, username);
		index();
	}

	@Transactional(readOnly = true)
    public static void changePermissions(String username, Set<String> permissions) {
		User user = User.findByUsername(username);

		// A null set means no edited selection was passed in, so the stored permissions are shown.
		// Otherwise the caller's set is displayed as given.
		if (permissions == null) {
			permissions = user.getPermissions();
		}
		Collection<Permission> allPermissions = Arrays.asList(Permission.values());

		render(user, permissions, allPermissions);
	}

	public static void update(
			@Required
			String username,
			Set<String> permissions,
			boolean changePassword,
			String password,
			String passwordNew,
			@Equals(value="passwordNew", message="user.passwordMismatch")
			String passwordRetry) {

		// Collects success messages from the password and permission steps so that they are
		// flashed together once both steps have run.
		MessageHelper mh = new MessageHelper();

		// password change was requested
		if (changePassword) {
			// validate can only return true; on failure it redirects to view. The three-argument
			// savePassword used here requires the correct current password.
			if (validate(username, password, passwordNew, passwordRetry, mh)) {
				mh.addSuccessMessage("%s", savePassword(username, password, passwordNew));
			}
		}

		// save permissions
		savePermissions(username, permissions, mh);

		mh.flashMessages();

		// after successful save, redirect back to view
		view(username);
	}

	/** Changes password for the given user (no need to enter old one) */
	public static void updatePassword(
			@Required
			String username,

			String passwordNew,

			@Equals(value="passwordNew", message="user.passwordMismatch")
			String passwordRetry) {

		MessageHelper mh = new MessageHelper();

		if (validateNewPassword(username, passwordNew, passwordRetry, mh)) {
			// Passing false skips the current-password check, so the null password is never
			// compared.
			mh.addSuccessMessage("%s", savePassword(username, null, passwordNew, false));
		}

		mh.flashMessages();

		// after successful save, redirect back to view
		view(username);
	}

	/** Validates that the new password is ok. */
	private static boolean validateNewPassword(
			String username, String passwordNew,
			String passwordRetry, MessageHelper messageHelper) {
		// Each check records its errors in the request's Validation. If any error is found, keep
		// carries the errors across the redirect that view performs, so reaching the return means
		// every check passed.
		Validation currentValidation = Validation.current();

		Validation.required("username", username);
		Validation.required("password", passwordNew);
		Validation.required("password", passwordRetry);
		Validation.minSize("New password", passwordNew, User.PASSWORD_MIN_LENGTH);
		Validation.maxSize("New password", passwordNew, User.PASSWORD_MAX_LENGTH);

		// check if validation succeeded
		if (Validation.hasErrors()) {
			currentValidation.keep();
			view(username);
		}
		return true;
	}

	/** Validates that the new password is ok and that the older one is correct. */
	private static boolean validate(
			String username, String password, String passwordNew,
			String passwordRetry, MessageHelper messageHelper) {
		Validation currentValidation = Validation.current();

		Validation.required("username", username);
		Validation.required("password", password);
		Validation.required("passwordNew", passwordNew);
		// Compares the two typed strings, not the stored password. For example, "secret" entered
		// for both fields adds user.passwordNotSame.
		if (StringUtils.equals(password, passwordNew)) {
			Validation.addError("passwordNew", "user.passwordNotSame");
		}

		Validation.minSize("New password", passwordNew, User.PASSWORD_MIN_LENGTH);
		Validation.maxSize("New password", passwordNew, User.PASSWORD_MAX_LENGTH);
		Validation.required("passwordRetry", passwordRetry);

		// check if validation succeeded
		if (Validation.hasErrors()) {
			currentValidation.keep();
			view(username);
		}
		return true;
	}

	private static void savePermissions(String username, Set<String> permissions, MessageHelper messageHelper) {
		if (permissions == null) {
			// A null set, for example when no box was ticked, becomes empty, so every current
			// permission is removed.
			permissions = Collections.emptySet();
		}
		Logger.debug("savePermissions Username: %s %s", username, permissions);

		// pull existing permission from db (DIFF)
		User user = User.findByUsername(username);
		Set<String> currentPermissions = user.getPermissions();
		Logger.debug("savePermissions current: %s", currentPermissions);

		// Two set differences are used here: removed is current minus submitted, and added is
		// submitted minus current. For example, current {A, MANAGE_USERS} and submitted {A, B}
		// give removed {MANAGE_USERS} and added {B}, while A is left untouched.
		Set<String> removed = new HashSet<String>(currentPermissions);
		removed.removeAll(permissions);
		// you can't blindly remove the permission from yourself!
		// you might easily lose permission to manage users
		if (username.equals(LRSecurity.connected()) && removed.contains(Permission.MANAGE_USERS.name())) {
			flash.error("You cannot remove permission '%s' from yourself.", Permission.MANAGE_USERS.description);
			view(username);
		}
		for (String permission : removed) {
			user.removePermission(permission);
			Logger.info("Removed %s from %s.", permission, username);
		}
		// add remaining
		Set<String> added = new HashSet<String>(permissions);
		added.removeAll(currentPermissions);
		for (String permission : added) {
			user.addPermission(permission);
			Logger.info("Added %s for %s.", permission, username);
		}

		// The user is saved and the cached permissions flushed only when a difference exists. The
		// flush lets the new rights take effect for that user.
		boolean permissionsChanged = !removed.isEmpty() || !added.isEmpty();
		if (permissionsChanged) {
			user.save();

			// permissions were changed - flush caches from the underlying security layer
			LRSecurity.flush(username);
			messageHelper.addSuccessMessage("Permissions successfully changed for user %s.", username);
		}
	}

	@Transactional(readOnly = true)
	public static void changePassword(String username) {
		User user = User.findByUsername(username);
		render(user);
	}

	private static String savePassword(String username, String password, String passwordNew, boolean requireCurrentPassword) {
		// check if validation succeeded
		if (Validation.hasErrors()) {
			Validation.keep();
			view(username);
		}
		// find the user
		User user = User.findByUsername(username);
		// check if current password matches, if required
		if (requireCurrentPassword && !user.passwordEquals(password)) {
			flash.error("Current password was wrong.");
			view(username);
		}
		// set the new password
		user.setPassword(passwordNew);
		user.save();
		// The caller adds this text as a success message through its MessageHelper.
		return String.format("Password successfully changed for user %s.", username);
	}

	private static String savePassword(String username, String password, String passwordNew) {
		return savePassword(username, password, passwordNew, true);
	}


	public static void delete(String username) {
		// get username of the currently logged in user
		String currentUsername = session.get("username");

		// user cannot delete himself
		if (username.equalsIgnoreCase(currentUsername)) {
			flash.error("You cannot remove your own user account");
			index();
		}

		// delete the user
		User user = User.findByUsername(username);
		user.delete();

		flash.success(Messages.get("user.deleted", username));
		// The audit event is recorded only after the account has been deleted.
		Event.add(EventType.USER_REMOVED, username);
		index();
	}
}
