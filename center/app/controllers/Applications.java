/*
 * Serves the web and JSON actions for managing applications: listing them, showing their
 * deployments and versions, deleting applications, versions or a server's local copy, switching a
 * server into and out of edit-version mode, saving cleanup settings and returning version
 * metadata. Each action checks isJsonRequest(); JSON callers get NotFound or Conflict exceptions
 * or rendered JSON, while browser callers get a flash message and are sent on to index,
 * versionList, editVersion or Servers.index. A small status map of in-progress version work and
 * disconnected servers is built by the getStatus helpers and reduced to an MD5 hex string, so a
 * page can poll getStatus and compare hashes to see whether anything changed.
 */
package controllers;

import bus.task.AgentManager;
import bus.task.ApplicationInfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import controllers.util.At;
import controllers.util.Check;
import controllers.util.Tab;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import models.Application;
import models.Deployment;
import models.LocalApplication;
import models.Permission;
import models.Server;
import models.Version;
import models.util.ApplicationJsonSerializer;
import models.util.Conflict;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

import play.Logger;
import play.db.jpa.Transactional;
import play.mvc.With;
import play.mvc.results.NotFound;

import util.VersionNumberComparator;

@With(Secure.class)
@At(Tab.APPLICATIONS)
public class Applications extends BaseController {

    @Transactional(readOnly = true)
    public static void index() {
        // The "added" parameter is set after an upload; discard keeps the message from also
        // showing on the next request, since the new application may not be listed yet.
        String added = params.get("added");
        if (added != null) {
            flash.success("Your application should appear here momentarily");
            flash.discard();
        }
        
        List<Application> apps = Application.findAllSorted();
        // renderJSON ends the action, so the sorting and empty-server checks below only run for
        // browser requests.
        if (isJsonRequest()) {
            renderJSON(apps, new models.util.ApplicationJsonSerializer());
        }
        
        // When nothing is connected and no server has ever been registered, this renders the
        // empty-state page instead of the list and ends the action.
        checkServerAdded();
        List<Server> emptyServers = Server.getEmpty();
        boolean anyUndeployed = false;
        // Versions of every application are sorted, and anyUndeployed is set when any application
        // has no local copy.
        for (Application app : apps) {
            Collections.sort(app.versions, new VersionNumberComparator());
            if (app.locals.isEmpty()) {
                anyUndeployed = true;
            }
        }
        
        render(apps, emptyServers, anyUndeployed);
    }
    
    static void checkServerAdded() {
        // JSON requests and test mode skip the empty-state page so they always reach the real
        // list.
        if (!isJsonRequest() && Server.countConnected() == 0 && Server.count() == 0 && !AgentManager.TEST_MODE) {
            renderTemplate("/Applications/empty.html");   
        }
    }

    @Transactional(readOnly = true)
    public static void deploymentList(String appId) {
        Application currentApp = Application.findById(appId);
        if (isJsonRequest()) {
            // For JSON callers a missing application is a 404; browser callers are instead sent
            // back to the list below.
            if(currentApp == null) {
                throw new NotFound("Requested application is not found.");
            }
            
            JsonElement json = ApplicationJsonSerializer.serialize(currentApp);
            
            renderJSON(json.toString());
        }
        
        // index() ends this action, so the calls on currentApp below only run when the application
        // still exists.
        if(currentApp == null) {
            // application was removed!
            index();
        }
        
        List<Server> servers = Server.getConnectedNonActiveAndDeploySupported(currentApp);
        boolean single = currentApp.isSingle();
        boolean consistent = currentApp.isConsistent();
        boolean hasUrls = currentApp.hasUrls();
        
        // The status hash is rendered into the page so later polls of getStatus can be compared
        // against it.
        String status = getStatusHex(currentApp);

        Collections.sort(currentApp.versions, new VersionNumberComparator());
        
        List<Application> apps = Application.findAllSorted();

        render(currentApp, servers, single, consistent, hasUrls, status, apps);
    }
    
    /**
     * Picks the last version in list order unless it is the active one, in which case the one
     * before it is chosen. Example: versions [1.0, 1.1, 1.2] with active 1.2 gives 1.1; with
     * active 1.0 gives 1.2; a single version that is active gives null, as does an empty list.
     */
    public static String getDefaultSelectedVersion(Application app, String activeVersionId) {
        String versionToSelect;
        
        // pick a version that is not active
        int versionsCount = app.versions.size();
        if (versionsCount == 0) {
            versionToSelect = null;
        } else {
            Version defaultVersionToSelect = app.versions.get(app.versions.size() - 1);
            if (StringUtils.equals(defaultVersionToSelect.versionId, activeVersionId)) {
                if (versionsCount == 1) {
                    // only one version, we can't select anything else
                    return null;
                } else {
                    defaultVersionToSelect = app.versions.get(app.versions.size() - 2);
                }
            }
            versionToSelect = defaultVersionToSelect.versionId;
        }

        return versionToSelect;
    }
    /**
     * Returns the one version that has active deployments if exactly one does; when none or
     * several do, falls back to the last version in list order. Example: only 1.1 active among
     * [1.0, 1.1, 1.2] gives 1.1; both 1.0 and 1.1 active gives 1.2. An empty list gives null.
     */
    public static String getDefaultSelectedVersionForNewDeployment(Application app) {
        String versionToSelect = null;
        // list all application versions
        List<Version> appVersions = app.versions;

        if (!appVersions.isEmpty()) {

            Version onlyActiveVersion = null;
            for (Version version : appVersions) {
                if (version.getActiveDeploymentsCount() > 0) {
                    // A second active version clears the candidate and stops the scan, so "several
                    // active" is treated the same as "none active".
                    if (onlyActiveVersion == null) {
                        onlyActiveVersion = version;
                    } else {
                        onlyActiveVersion = null;
                        break;
                    }
                }
            }
            if (onlyActiveVersion != null) {
                // pick an activated one
                versionToSelect = onlyActiveVersion.versionId;
            } else {
                // choose the latest version
                Version latestVersion = appVersions.get(appVersions.size() - 1);
                versionToSelect = latestVersion.versionId;
            }
        }

        return versionToSelect;
    }
    
    
    @Transactional(readOnly = true)
    public static void editVersion(String appId) { 
        Application app = Application.findById(appId);
        // A missing application sends the browser back to the list; the rest of the method assumes
        // app is non-null.
        if (app == null) {
            index();
        }
        
        List<Server> servers = Server.getConnectedNonActiveAndDeploySupported(app);
        
        boolean single = app.isSingle();
        boolean consistent = app.isConsistent();
        boolean hasUrls = app.hasUrls();
        String status = getStatusHex(app);
        // Versions are sorted in place on the entity so the view lists them in version-number
        // order.
        Collections.sort(app.versions, new VersionNumberComparator());
        
        render(app, servers, single, consistent, hasUrls, status);
    }
    
    @Transactional(readOnly = true)
    public static void versionList(String appId) {
        Application currentApp = Application.findById(appId);
        if(currentApp == null) {
            // application was removed!
            Applications.index();
        }
        
        String status = getStatusHex(currentApp);
        
        Collections.sort(currentApp.versions, new VersionNumberComparator());
        
        List<Application> apps = Application.findAll();
        
        render(currentApp, status, apps);
    }
    
    /**
     * Stores the cleanup flag, then validates the two limits; errors are collected in the helper
     * and raised together by throwIfErrors before save() is reached.
     */
    public static void saveCleanup(String appId, boolean autoCleanup, Integer cleanupOlder, Integer keepVersionsCount) {
        Application currentApp = Application.findById(appId);
        currentApp.autoCleanupEnabled = autoCleanup;
        
        MessageHelper mh = new MessageHelper();
        
        if (autoCleanup) {
            // Enabling cleanup needs at least one of the two strategies; either limit alone is
            // allowed.
            if (cleanupOlder == null && keepVersionsCount == null) {
                mh.addErrorMessage("Choose at least one cleanup strategy!");
            } else {
                if (cleanupOlder != null && cleanupOlder < 1) {
                    mh.addErrorMessage("'delete versions older than' value should be at least one!");
                }
                if (keepVersionsCount != null && keepVersionsCount < 1) {
                    mh.addErrorMessage("'keep at least last' value should be at least one!");
                }
                
                mh.addSuccessMessage("Cleanup enabled");
                // Limits are copied even when one failed validation; a null value turns that
                // strategy off.
                currentApp.cleanupOlder = cleanupOlder;
                currentApp.keepVersionsCount = keepVersionsCount;
                
            }
        } else {
            mh.addSuccessMessage("Cleanup disabled");
        }
        
        mh.throwIfErrors();
        
        currentApp.save();
    }

    @Transactional(readOnly = true)
    public static void getStatus(String appId) {
        getStatus(appId, true);
    }

    /**
     * Renders the status hash as a JSON string, or JSON null when nothing is in progress, so a
     * poller can compare it with the hash it got with the page.
     */
    static void getStatus(String appId, boolean checkServerStatus) {
        Application app = Application.findById(appId);
        String progress = getStatusHex(app, checkServerStatus);
        if (progress == null) {
            renderJSON(new JsonNull().toString());
        } else {
            renderJSON(new JsonPrimitive(progress).toString());
        }
    }
    
    private static String getStatusHex(Application app) {
        return getStatusHex(app, true);
    }
    
    /**
     * Returns null for a missing application or an empty status map; otherwise the MD5 hex of the
     * map's text. Example: one version "1.0" being scanned and no disconnected servers gives the
     * hash of "{versions={1.0=s}}".
     */
    static String getStatusHex(Application app, boolean checkServerStatus) {
        if (app == null) {
            return null;
        } else {
            Map status = getStatus(app, checkServerStatus);
            return status == null ? null : DigestUtils.md5Hex(status.toString());
        }
    }
    
    /**
     * Combines the per-version map under "versions" and, when checkServerStatus is true, the
     * per-server map under "servers"; an empty result becomes null so a quiet application hashes
     * to null.
     */
    private static Map getStatus(Application app, boolean checkServerStatus) {
        Map result = new HashMap();
        
        Map map = getVersionStatus(app);
        if (map != null) {
            result.put("versions", map);
        }
        
        if (checkServerStatus) {
            map = getServerStatus(app);
            if (map != null) {
                result.put("servers", map);
            }
        }
        
        return result.isEmpty() ? null : result;
    }
    
    private static Map getVersionStatus(Application app) {
        // A LinkedHashMap keeps versions in list order, so the same states always produce the same
        // text and hash.
        Map<String,String> result = new LinkedHashMap();
        for(Version v : app.versions) {
            String status = getStatus(v);
            if(status != null) {
                result.put(v.versionId, status);
            }
        }
        
        return  result.isEmpty() ? null : result;
    }

    /**
     * Checks run in a fixed priority, so a version that is both downloading and scanning reports
     * only "d"; a version with no work in progress that has never been scanned reports "n", and
     * null means nothing to report.
     */
    private static String getStatus(Version v) {
        if(v.isBeingDownloaded()) {
            return "d";
        } else if(v.isBeingScanned()) {
            return "s";
        } else if(v.isBeingUploaded()) {
            return "u";
        } else if(v.isBeingActivated()) {
            return "a";
        } else if(!v.scanned) {
            return "n";
        }
        
        return null;
    }

    private static Map getServerStatus(Application app) {
        Map<String,String> result = new LinkedHashMap();
        // Only servers where the application is active are checked, and each contributes "d" when
        // disconnected.
        List<Server> servers = Server.getActive(app);
        for (Server s : servers) {
            String status = getStatus(s);
            if (status != null) {
                result.put(s.id, status);
            }
        }

        return result.isEmpty() ? null : result;
    }

    private static String getStatus(Server s) {
        return s.isConnected() ? null : "d";
    }

    @Transactional(readOnly = true)
    public static void compare(String appId) throws Throwable {
        // The active version id is used for both sides of the comparison.
        String verId = Version.getActiveVersionId(appId);
        Comparison.compare(appId, verId, verId, null, true, false, false, false, false);
    }
    
    @Check(Permission.REMOVE_APPLICATION)
    public static void delete(String appId) {
        Application app = Application.findById(appId);
        // For browser callers a missing application just returns to the list, since it may already
        // have been removed.
        if (app == null) {
            if(isJsonRequest()) {
                throw new NotFound("Requested application is not found.");
            }
            
            // application was removed!
            index();
        } else if (app.getActiveConnectedDeploymentCount() > 0) {
            String message = String.format("Application %s is still found on servers.", appId);
            if(isJsonRequest()) {
                throw new Conflict(message);
            }
            
            flash.error(message);
            
            index();
        } else {
            // remove application from connected server commands
            for (LocalApplication local : app.locals) {
                Server server = local.server;
                if(server.isConnected()) {
                    server.getCommands().remove(appId);
                }
            }
            
            app.delete();
            
            flash.success("Application %s removed.", appId);
            // JSON callers get a plain success response; the flash message is only seen by browser
            // callers.
            if(isJsonRequest()) ok();
            
            index();
        }
    }
    
    @Check(Permission.REMOVE_APPLICATION)
    public static void deleteUndeployed() {
        int count = 0;
        // Only applications with no local copy on any server are removed.
        for (Application app : Application.<Application>findAll()) {
            if (app.locals.isEmpty()) {
                app.delete();
                count++;
            }
        }
        
        // The message is chosen by count: exactly one, several, or none removed, the last reported
        // as an error.
        if(count == 1) {
            flash.success("One application removed."); 
        } else if (count > 0) {
            flash.success("%d applications removed.", count);
        } else {
            flash.error("No applications to remove.");
        }
        index();
    }

    
    @Check(Permission.REMOVE_VERSION)
    public static void deleteVersion(String appId, String verId) {
        Application app = Application.findById(appId);
        boolean isJsonRequest = isJsonRequest();
        
        if (app != null) {
            Version ver = Version.get(app, verId);
            
            String msg;
            // versionList ends the action for browser callers, so the code below only runs with a
            // non-null version.
            if (ver == null) {
                msg = String.format("Cannot remove unknown version %s.", verId);
                if (isJsonRequest) {
                    throw new Conflict(msg);
                } else {
                    flash.error(msg);
                    versionList(appId);
                }
            }
            
            List<Deployment> deployments = ver.deployments;
            // Servers are gathered first and removeVersion is only called after every deployment
            // has passed both checks, so a failing check leaves all servers untouched.
            List<Server> servers = new ArrayList<Server>();
            for (Deployment deployment : deployments) {
                // An active deployment or one on a disconnected server stops the removal with a
                // Conflict or a flash error.
                if (deployment.isActive()) {
                    msg = String.format("Cannot remove an active version.", verId);
                    if (isJsonRequest) {
                        throw new Conflict(msg);
                    } else {
                        flash.error(msg);
                        versionList(appId);
                    }
                }
                
                if (!deployment.local.server.isConnected()) {
                    msg = String.format("Cannot remove version from a disconnected server.", verId);
                    if (isJsonRequest) {
                        throw new Conflict(msg);
                    } else {
                        flash.error(msg);
                        versionList(appId);
                    }
                }
                
                servers.add(deployment.local.server);
            }
            
            for (Server server : servers) {
                server.removeVersion(appId, verId);
            }
            
            // The version is looked up again here rather than reusing ver before being deleted.
            Version.get(app, verId).delete();
            
            if(isJsonRequest) ok();
            
            flash.success("Application %s %s removed.", appId, verId);
            versionList(appId);
        } else {
            if(isJsonRequest) {
                throw new NotFound("Requested application is not found.");
            }
            
            // application was removed!
            index();
        }
    }
    
    @Check(Permission.REMOVE_APPLICATION)
    public static void deleteLocal(String appId, String serverId) {
        // Both deleteLocal actions share this work and differ only in the page shown afterwards.
        deleteLocalInternal(appId, serverId);
        
        index();
    }
    
    @Check(Permission.REMOVE_APPLICATION)
    public static void deleteLocalInDeployments(String appId, String serverId) {
        deleteLocalInternal(appId, serverId);
        
        deploymentList(appId);
    }
    
    @Check(Permission.EDIT_VERSION_UPDATE)
    public static void enableEditVersionMode(String appId, String serverId) { 
        Server server = null;
   
        // A missing server can surface either as null or as NoResultException; the second is
        // turned into a Conflict, while null or disconnected gives a message.
        try {
            server = Server.findById(serverId);
            if (server == null || !server.isConnected()) {
                String message = "Cannot edit version of an application on disconnected server.";
                if (isJsonRequest()) {
                    renderJSON(message);
                } else {
                    flash.error(message);
                    editVersion(appId);
                }
            }
        } catch (javax.persistence.NoResultException e) {
            throw new Conflict("Server not found.");
        }
        
        // Reached only with a connected server, because each failure branch above ends the action.
        Logger.debug("Enabling edit version updates for app = " + appId + ", at server = " + serverId);
        
        try {
            server.enableEditVersionMode(appId);
        } catch (Exception e) {
            String message = "Unable to enable edit version mode";
            if (isJsonRequest()) {
                throw new Conflict(message + " " + e.getMessage());
            } else {
                flash.error(message);
                editVersion(appId);
            }
            
        }

        if(isJsonRequest()) {
            // JSON callers get the application as re-read after the change.
            Application app = Application.findById(appId);
            if(app == null) {
                throw new Conflict("Requested application is not found.");
            }
            
            JsonElement json = ApplicationJsonSerializer.serialize(app);
            renderJSON(json.toString());
        }
        
        flash.success("Application %s can be edited realtime.", appId);
        editVersion(appId);
    } 

    @Check(Permission.EDIT_VERSION_UPDATE)
    public static void cancelEditVersionUpdate(String appId, String serverId) {
        // Tries to cancel edit mode on the server and gets back the application's state there.
        ApplicationInfo appInfo = OrbitalCommand.tryCancelEditVersionMode(serverId, appId);
        // If the working directory was changed or edit mode is still on, the user is told to
        // finish editing and roll back instead; local state is refreshed either way.
        if (appInfo.dirty || appInfo.editMode) {
            String msg = "Application has been changed in server working directory.\nPlease finish the edit mode and then roll back to previous version if you wish to restore previous version.";
            flash.error(msg);
        }
        LocalApplication.refresh(serverId, appInfo);
        Servers.index(serverId);
    }
    
    @Check(Permission.EDIT_VERSION_UPDATE)
    public static void finishEditVersionUpdate(String appId, String verId, String serverId) { 
        Server server = null;
        try {
            // Same server lookup rules as enableEditVersionMode: null, disconnected and
            // NoResultException all stop the action.
            server = Server.findById(serverId);
            if (server == null || !server.isConnected()) {
                String message = "Cannot finish editing version of an application on disconnected server.";
                if (isJsonRequest()) {
                    renderJSON(message);
                } else {
                    flash.error(message);
                    editVersion(appId);
                }
            }
        } catch (javax.persistence.NoResultException e) {
            throw new Conflict("Server not found.");
        }
        
        Application app = Application.findById(appId);
        if (app == null) {
            String message = "Cannot find application " + appId;
            if (isJsonRequest()) {
                throw new Conflict(message);
            } else {
                flash.error(message);
                editVersion(appId);
            }
        }
        
        // The new version id must not already exist for the application, since finishing edit mode
        // saves the edited files under verId.
        Version ver = Version.get(app, verId);
        if (ver != null) {
            String message = "Version '" + verId + "' already exists.";
            if (isJsonRequest()) {
                throw new Conflict(message);
            } else {
                flash.error("Version '%s' already exists.", verId);
                editVersion(appId);
            }
        }
        
        Logger.debug("Finishing edit version updates for app = " + appId + ", at server = " + serverId);
        
        try {
            server.finishEditVersionUpdate(appId, verId);
        } catch (Exception e) {
            String message = "Unable to finish edit version mode";
            if (isJsonRequest()) {
                throw new Conflict(message + " " + e.getMessage());
            } else {
                flash.error(message);
                editVersion(appId);
            }
        }
        
        if (isJsonRequest()) {
            // The application is read again so the JSON includes the version just created.
            app = Application.findById(appId);
            JsonElement json = ApplicationJsonSerializer.serialize(app);
            renderJSON(json.toString());
        }
        
        editVersion(appId);
    }
    
    /**
     * A disconnected server only records a flash error and returns, leaving the local copy in
     * place; callers still go on to their own page, which shows that error.
     */
    private static void deleteLocalInternal(String appId, String serverId) {
        Server server;
        try {
            server = Server.findById(serverId);
            if (server == null) {
                throw new Conflict("Server not found.");
            }
            if (!server.isConnected()) {
                flash.error("Cannot remove an application from disconnected server.");
                return;
            }
        } catch (javax.persistence.NoResultException e) {
            throw new Conflict("Server not found.");
        }
        
        // The server was already checked above, so this only runs for a connected server.
        LocalApplication.find(appId, serverId).delete();
    
        flash.success("Application %s removed successfully from %s.", appId, server.name);
    }
    
    @Transactional(readOnly = true)
    public static void add() {
        renderArgs.put("newApp", true);
        // Adding an application reuses the upload page; newApp tells the template it is for a new
        // application.
        renderTemplate("Uploads/upload.html");
    }
    
    public static boolean showApplicationsMenu() {
        // Decides whether the applications menu is shown, returning true when
        // Server.getNoServers() is non-zero.
        return Server.getNoServers() != 0;
    }

    @Transactional(readOnly = true)
    public static void versionMetadata(String verId) throws Throwable {
        Version ver = Version.findById(verId);
        validateExistsAndHasMetadata(verId, ver);
        render(ver);
    }

    /**
     * Each failure ends the action via throwConflictOrFlashErrorAndIndex, so the hasMetadata check
     * is only reached with a non-null version.
     */
    private static void validateExistsAndHasMetadata(String verId, Version ver) {
        if (ver == null) {
            throwConflictOrFlashErrorAndIndex("Version "+verId+" doesn't exist!");
        }
        if (!ver.hasMetadata) {
            throwConflictOrFlashErrorAndIndex("Version "+verId+" doesn't support metadata!");
        }
    }

    @Transactional(readOnly = true)
    public static void getMetadata(String appId, String versionId) {
        Version ver = Version.get(appId, versionId);
        // The combined "appId-versionId" text is only used as the label in the error message.
        validateExistsAndHasMetadata(appId + "-" + versionId, ver);
        
        File file = ver.getArchive().getMetadataFile();
        // The version can claim metadata while its file is gone from the archive, so existence is
        // checked before reading.
        if (!file.exists()) {
            throwConflictOrFlashErrorAndIndex("Application " + appId + " version " + versionId + " metadata file has been deleted!");
        }
        
        try {
            // The file is read as UTF-8 and sent back as plain text.
            renderText(FileUtils.readFileToString(file, "UTF-8"));
        } catch (IOException e) {
            Logger.error(e, e.getMessage());
            throwConflictOrFlashErrorAndIndex(e.getMessage());
        }
    }

    /**
     * Shared error path: JSON callers get a Conflict exception, browser callers get a flash error
     * and are sent to the application list; either way the action ends here.
     */
    private static void throwConflictOrFlashErrorAndIndex(String message) {
        if (isJsonRequest()) {
            throw new Conflict(message);
        } else {
            flash.error(message);
            index();
        } 
    }

}
