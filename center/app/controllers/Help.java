package controllers;

import controllers.util.At;
import controllers.util.Tab;

import java.io.IOException;

import jobs.UpdateCheckJob;

import models.AboutInfo;
import models.Application;
import models.Server;

import org.apache.commons.lang.ClassUtils;

import play.db.jpa.Transactional;
import play.mvc.With;

/**
 * Controller for displaying the main help screen. 
 *
 */
@With(Secure.class)
@At(Tab.HELP)
public class Help extends BaseController {

	/**
	 * Displays the main help page.
	 * Displays an option to update if such is available.
	 */
    @Transactional(readOnly = true)
	public static void index() {
        AboutInfo info = AboutInfo.getInstance();
        if(isJsonRequest()) {
        	renderJSON(info);
        }
        
        
        renderArgs.put("version", info.getVersion());
        renderArgs.put("updateAvailable", UpdateCheckJob.isUpdateAvailable());
        renderArgs.put("startTime", info.getStartedAt());
        renderArgs.put("serverCount", Server.count());
        renderArgs.put("webAppCount", Application.count());
        
		render();
	}
    
    /**
     * Displays the confirm update page.
     */
    @Transactional(readOnly = true)
    public static void update() {
        String currentVersion = AboutInfo.getInstance().getVersion();
        String latestVersion = UpdateCheckJob.getLatestVersion();
        boolean updateAvailable = UpdateCheckJob.isUpdateAvailable();
        String getUrl = UpdateCheckJob.GET_URL;
        
        render(currentVersion, latestVersion, updateAvailable, getUrl);
    }
    
    /**
     * Checks for update and redirects to the update screen if an update is available.
     */
    public static void checkUpdate() throws Exception {
        try {
            UpdateCheckJob.checkForUpdate();
        } catch(IOException e) {
            flash.error("Could not check the latest version: %s: %s", 
                        ClassUtils.getShortCanonicalName(e.getClass()),
                        e.getMessage());
            index();
        }
        
        if(UpdateCheckJob.isUpdateAvailable()) {       
            update();
        }
        
        flash.success("You have the latest version of LiveRebel running.");
        index();
    }

    /**
     * Shows the LiveRebel configuration help page.
     */
    @Transactional(readOnly = true)
	public static void configure() {
		render("Help/configure-app.html");
	}
    
    /**
     * Shows the Import script help page.
     */
	public static void autoImport() {
		render();
	}
	
	/**
	 * Returns the running version as plain text.
	 */
	public static void getVersion() {
		renderText(AboutInfo.getInstance().getVersion());
	}
}
