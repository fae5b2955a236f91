/*
 * Play controller that plans, starts, tracks and steers the activation of an application version
 * on servers. determineActivationStrategy diffs the target version against the single version
 * active on the chosen servers and maps the diff's worst level to an update mode. activate fills
 * in a default mode and server set, then activateInternal checks every server and passes the
 * servers still needing the change to ArchiveActivator. Most other actions look an activation up
 * among running ArchiveActivator tasks, then among stored models.Activation records, before
 * resuming, cancelling, waiting on or rendering it. The find helpers throw
 * IllegalArgumentException on a null argument and Conflict when nothing matches.
 */
package controllers;

import com.talnolio.liverebel.diff.result.DiffResult;
import com.talnolio.liverebel.diff.result.Level;

import controllers.util.At;
import controllers.util.Check;
import controllers.util.Tab;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import jobs.CompareHandler;
import jobs.CompareTask;
import jobs.archive.ArchiveActivator;
import jobs.update.ActivationTask;

import models.ActivationStatus;
import models.Application;
import models.LocalApplication;
import models.Permission;
import models.Server;
import models.UpdateMode;
import models.Version;
import models.exceptions.ActivatingException;
import models.util.ActivationSerializer;
import models.util.Conflict;

import play.Logger;
import play.mvc.With;
import play.mvc.results.NotFound;

@With({Secure.class})
@At(Tab.APPLICATIONS)
public class Activation extends BaseController
{
    /**
     * Tells what kind of activation will occur for the given application on the given servers.
     *
     * @param appId           id of application for which versions are supposed to be compared
     * @param verId           new version id
     * @param serverIds       list of servers on which new version is supposed to be activated
     * @param ignoreWarnings  causes warnings to result in a hotpatch activation strategy
     */
    @Check(Permission.UPDATE_VERSION)
    public static void determineActivationStrategy(String appId, String verId, Set<String> serverIds, boolean ignoreWarnings)
    {
      // Only JSON clients get a strategy; other requests end here with an empty success response.
      if (!isJsonRequest())
        ok();

      Application app                  = Application.findById(appId);
      if (app == null)
        throw new Conflict("Application " + appId + " is not found");

      Version ver                      = Version.get(app, verId);
      if (ver == null)
        throw new Conflict("Version " + verId + " for application " + appId + " is not found");
        
      // A null or empty server set falls back to the servers where the application is currently
      // active.
      if (serverIds == null || serverIds.isEmpty())
      {
        serverIds = new HashSet<String>();
        for (Server s : Server.getActive(app))
          serverIds.add(s.id);
      }

      if (serverIds.isEmpty())
        throw new Conflict("Application " + appId + " is not deployed to any servers");

      // A null base id is treated as the servers running different versions, since a single base
      // version is needed for the diff.
      String baseId                    = Version.getActiveVersionId(appId, serverIds);
      if (baseId == null)
        throw new Conflict("There are different versions active on given servers (" + serverIds + ")");

      DiffResult diff                  = null;
      // Any failure while comparing, including an Error, is reported to the client as a Conflict.
      try {                                
        CompareTask task               = new CompareTask(appId, baseId, verId);
        diff                           = CompareHandler.waitFor(task);
      } catch (Throwable cause) {
        throw new Conflict("Unable to compare versions " + baseId + " and " + verId);
      }

      // The diff's worst level picks the mode: INFO, or WARNING when ignoreWarnings is set, gives
      // HOTPATCH; anything else gives OFFLINE on one server and ROLLING on several. For example,
      // WARNING without ignoreWarnings on 3 servers renders ROLLING.
      if (Level.INFO.equals(diff.getMaxLevel()) || (Level.WARNING.equals(diff.getMaxLevel()) && ignoreWarnings)) {
        renderText(UpdateMode.HOTPATCH.toString());
      } else if(serverIds.size() == 1) {
        renderText(UpdateMode.OFFLINE.toString());
      } else {
        renderText(UpdateMode.ROLLING.toString());
      }
    }

    @Check(Permission.UPDATE_VERSION)
    public static void activate(String appId, String verId, Set<String> serverIds, Integer timeoutSeconds, boolean pause, boolean offline, UpdateMode mode) throws Throwable
    {
        // An explicit mode wins over the offline flag; without one, offline chooses OFFLINE,
        // otherwise HOTPATCH.
        if(mode == null)
          mode = offline ? UpdateMode.OFFLINE : UpdateMode.HOTPATCH;

        // Only a null set means "every server": each server holding a local copy of the app is
        // taken if connected, and disconnected ones are logged and left out.
        if (serverIds == null)
        {
            Application webApp             = findWebApp(appId);
            serverIds                      = new HashSet<String>();
            for (LocalApplication local : webApp.locals)
            {
                if (local.server.isConnected())
                    serverIds.add(local.server.id);
                else
                  Logger.warn("You're trying to update application on all connected servers, but server " + local.server + " is not connected!");
            }
            if (serverIds.isEmpty()) {
              throw new Conflict("There are no servers connected.");
            }
        }

        // Checked after the default server set is built, so it also applies when the servers were
        // chosen automatically.
        if (serverIds.size() == 1 && mode == UpdateMode.ROLLING) {
          throw new Conflict("At least 2 servers must be chosen for rolling restart!");
        }

        activateInternal(appId, verId, serverIds, timeoutSeconds, pause, mode);
    }

    // Checks the application, version and every server before queueing anything, so one bad server
    // aborts the whole request. ActivatingException is turned into a Conflict for JSON callers or
    // into a flash message and a redirect to the deployment list for others.
    private static void activateInternal(String appId, String verId, Set<String> serverIds, Integer timeoutSeconds, boolean pause, UpdateMode mode) throws Throwable
    {
        try {
            Application webApp             = findWebApp(appId);

            Version ver                    = findVersion(webApp, verId);
            Set<Version> activeVersions    = new HashSet<Version>();
            List<Server> servers           = new ArrayList<Server>();
            // Every server must be non-null, connected and have an active version, even those that
            // will be skipped later because they already run the target.
            for (String serverId : serverIds)
            {
                if (serverId == null)
                    throw new ActivatingException("Server Id must be provided.");

                Server server              = findServer(serverId);
                if (!server.isConnected())
                    throw new ActivatingException(String.format("Server %s is not connected.", serverId));

                Version currentVer         = webApp.getActiveVersion(server);
                if (currentVer == null)
                    throw new ActivatingException(String.format("No active version found on server %s.", serverId));

                activeVersions.add(currentVer);

                // Only HOTPATCH runs a compatibility diff, once per server, between that server's
                // current version and the target; any error-level difference rejects the
                // activation.
                if (UpdateMode.HOTPATCH.equals(mode) && CompareHandler.waitFor(new CompareTask(appId, currentVer.versionId, verId)).isErrors()) {
                    throw new ActivatingException(String.format("Switching from %s to %s is not supported due to incompatible changes.", currentVer, ver.getDisplayName()));
                }

                // Servers already on the target version are left out of the task, and if that
                // leaves none the request fails as already active.
                if (!verId.equals(currentVer.versionId))
                    servers.add(server);

            }
            if (servers.isEmpty())
                throw new ActivatingException(String.format("Version %s is already active.", verId));

            // Equal active versions across servers are only logged here and change nothing in this
            // method.
            if (activeVersions.size() == 1)
                Logger.debug("All servers have the same active version, I'll create diff archive from there and upload only a changeset");

            Long timeout                   = null;
            // Seconds become milliseconds in long arithmetic, so 90 gives 90000; a null timeout is
            // passed on as null.
            if (timeoutSeconds != null)
                timeout                    = timeoutSeconds.intValue() * 1000l;

            ActivationTask task            = ArchiveActivator.add(ver, servers, timeout, pause, mode);
            // JSON callers get the serialized new task; other callers go on to the status action
            // for the task id.
            if (isJsonRequest())
            {
                renderJSON(ActivationSerializer.serialize(task).toString());
            }
            status(task.getId());
        } catch (ActivatingException e) {
            if (isJsonRequest())
                throw new Conflict(e.getMessage());

            flash.error(e.getMessage());
            Applications.deploymentList(appId);
        }
    }

    // Looks among running tasks first and falls back to stored activations for finished ones, then
    // renders JSON or the HTML template.
    public static void status(Long id)
    {
        ActivationStatus activation          = ArchiveActivator.getTask(id);

        // find activation among already finished ones
        if (null == activation)
            activation                       = (models.Activation)models.Activation.findById(id);

        if (null == activation)
            throw new NotFound("Unknown activation " + id);

        if (isJsonRequest())
        {
            renderJSON(ActivationSerializer.serialize(activation).toString());
        }
        else
            render(activation);
    }

    /**
     * @param id activation id
     * @throws ActivatingException
     */
    @Check(Permission.UPDATE_VERSION)
    public static void resume(Long id) throws ActivatingException {
      // Only stored activations are searched here, unlike cancel, which also finds running tasks.
      models.Activation activation        = models.Activation.findById(id);

      if (activation == null)
        throw new NotFound("Unknown activation: " + id);

      activation.resume();

      ok();
    }

    /**
     * @param id activation id
     * @throws ActivatingException
     */
    @Check(Permission.UPDATE_VERSION)
    public static void cancel(Long id) throws ActivatingException {
      // findActivation throws NotFound, so cancel is called only on an existing activation.
      findActivation(id).cancel();

      ok();
    }

    /**
     * This request will never return until activation has finished (or failed)
     */
    @Check(Permission.UPDATE_VERSION)
    public static void waitFor(Long id) throws ActivatingException {
        models.Activation activation    = (models.Activation)models.Activation.findById(id);
        if (activation == null)
          throw new NotFound("Unknown activation: " + id);

        // On the first pass the action suspends on the activation's future; when Play re-invokes
        // it after completion, isNew is false and the final state is rendered as JSON.
        if (request.isNew) {
          Future future            = activation.getFuture();
          if (future != null)
              waitFor(future);
        }
        else
            renderJSON(ActivationSerializer.serialize(activation).toString());

    }

    /**
     * @param id activation id
     * @throws ActivatingException
     */
    @Check(Permission.UPDATE_VERSION)
    public static void proceed(Long id) throws ActivatingException
    {
        models.Activation activation                = (models.Activation)models.Activation.findById(id);
        if (activation == null)
          throw new NotFound("Unknown activation: " + id);

        // Same lookup as resume, but the status returned by resume is sent back as JSON instead of
        // an empty response.
        ActivationStatus status              = activation.resume();
        renderJSON(ActivationSerializer.serialize(status).toString());
    }

    /**
     * @param id activation id
     * @throws Throwable
     */
    @Check(Permission.UPDATE_VERSION)
    public static void cancelAndWait(Long id) throws Throwable {
      // Cancels only on the first pass, then waits on the future; the re-invoked request renders
      // the resulting state.
      ActivationStatus activation          = findActivation(id);
      if (request.isNew) {
        activation.cancel();
        Future future                      = activation.getFuture();
        if (future != null)
            waitFor(future);
      }
      else
          renderJSON(ActivationSerializer.serialize(activation).toString());

    }

    // Shared lookup that prefers running tasks in ArchiveActivator over stored records and throws
    // NotFound when neither has the id.
    private static ActivationStatus findActivation(Long id)
    {
      ActivationStatus activation          = ArchiveActivator.getTask(id);
      if (activation == null)
          activation                       = (models.Activation)models.Activation.findById(id);

      if (activation == null)
          throw new NotFound("Unknown activation: " + id);
      return activation;
    }

    // Accepts either a server id or a server name.
    static Server findServer(String serverId)
    {
        if (serverId == null)
            throw new IllegalArgumentException("Server must be provided.");

        Server server                        = Server.findByIdOrName(serverId);
        if (server == null)
          throw new Conflict("Server " + serverId + " not found.");

        return server;
    }

    static Application findWebApp(String appId)
    {
        if (appId == null)
            throw new IllegalArgumentException("Application must be provided.");

        Application webApp                      = Application.findById(appId);
        if (webApp == null)
          throw new Conflict("Application " + appId + " not found.");

        return webApp;
    }

    // Resolves the version within the given application, so the same version id under another
    // application is not found.
    static Version findVersion(Application app, String verId)
    {
        if (verId == null)
            throw new IllegalArgumentException("Version must be provided.");

        Version ver                          = Version.get(app, verId);
        if (ver == null)
          throw new Conflict("Version " + verId + " not found.");

        return ver;
    }

    // Returns just the ids of paused activations as a JSON list, and only to JSON requests.
    public static void listPausedActivations(){
      if (!isJsonRequest())
        ok();

      List<models.Activation> all     = models.Activation.getAllPaused();
      List<Long> ids           = new ArrayList<Long>();

      for(models.Activation act : all){
        ids.add(act.getId());
      }

      renderJSON(ids);
    }
}
