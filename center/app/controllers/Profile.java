/*
 * Controller actions let the signed-in user view their profile, regenerate an authentication token
 * (their own, or another user's with the user-management permission) and change their password.
 * Each mutating action ends by calling another action, which in Play 1 redirects, so flash
 * messages carry the outcome into the next request.
 */
package controllers;

import models.Permission;
import models.User;

import org.apache.commons.lang.StringUtils;

import play.data.validation.Equals;
import play.data.validation.MaxSize;
import play.data.validation.MinSize;
import play.data.validation.Required;
import play.data.validation.Validation;
import play.db.jpa.Transactional;
import play.mvc.With;

import util.validation.NotEquals;

@With(Secure.class)
public class Profile extends BaseController {
	@Transactional(readOnly = true)
    public static void index() {
    	User user = User.findByUsername(getUsername());
        render(user);
    }
    
    /**
     * A blank name targets the signed-in user and returns to the profile page; a given name
     * requires the permission check and returns to that user's view page.
     */
    public static void generateAuthToken(String userName) throws Throwable {
    	boolean redirectToViewUser = false;
    	if(StringUtils.isBlank(userName)) {
    		userName = getUsername();
    	} else 
    	{
    		// regenerating another user's token needs the user management permission
    		String permission = Permission.MANAGE_USERS.name();
    		if(!LRSecurity.check(permission)) {
    			Secure.Security.invoke("onCheckFailed", permission);
    		}
    		
    		redirectToViewUser = true;
    	}
    	
    	User user = User.findByUsername(userName);
    	user.generateAuthToken();
    	user.save();
    	flash.success("Authentication token sucessfully regenerated.");
    	if(redirectToViewUser)
    	{
    		Users.view(userName);
    	} else {
    		index();
    	}
    }
    
    public static void savePassword(@Required String password,
    								@Required @NotEquals(value="password",message="user.passwordNotSame") @MinSize(User.PASSWORD_MIN_LENGTH) @MaxSize(User.PASSWORD_MAX_LENGTH) String passwordNew,
    								@Required @Equals(value="passwordNew",message="user.passwordMismatch") String passwordRetry) {
    	if(Validation.hasErrors()) {
    		// Keeping the errors lets them survive the redirect to index, where the form can
    		// display them.
    		Validation.keep();
    		index();
    	}
    	User user = User.findByUsername(getUsername());
    
    	if(!user.passwordEquals(password))
    	{
			flash.error("Current password was wrong.");
			index();
    	}
    	user.setPassword(passwordNew);
    	user.save();
    	flash.success("Password successfully changed.");
    	index();
}

	/**
	 * The username comes from the security session, so profile actions only ever act on the
	 * connected account.
	 */
	private static String getUsername() {
		return LRSecurity.connected();
	}

}
