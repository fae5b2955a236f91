/*
 * Undeploys one application from chosen or from all connected servers, in two passes through the
 * same action. On the first pass it validates the servers, fills an UndeployTask and suspends on
 * the undeployer's promise. Play then re-invokes the action, and Request.current().args carries
 * the application ID and task between the two passes. The second pass reports the task's outcome
 * as JSON or as a flash message with a redirect. Validation failures go through the error helpers
 * or a Conflict.
 */
package controllers;

import controllers.util.At;
import controllers.util.Check;
import controllers.util.Tab;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jobs.archive.ApplicationUndeployer;
import jobs.archive.UndeployTask;

import models.Application;
import models.LocalApplication;
import models.Permission;
import models.Server;
import models.exceptions.ActivatingException;
import models.util.Conflict;

import org.apache.commons.lang.StringUtils;

import play.Logger;
import play.mvc.Http.Header;
import play.mvc.Http.Request;
import play.mvc.Router;
import play.mvc.Router.ActionDefinition;
import play.mvc.Scope.Flash;
import play.mvc.With;

/**
 * Application undeploying controller.
 *
 */
@With(Secure.class)
@Check(Permission.UNDEPLOY)
@At(Tab.APPLICATIONS)
public class Undeploy extends BaseController {

    /**
     * Undeploying application from server, returning web page.
     * If 'serverIds' is null than application will be undeployed from all connected servers it is deployed to.
     *
     * @param appId application ID
     * @param serverIds server IDs (Optional)
     */
    public static void undeploy(String appId, Set<String> serverIds) throws Throwable {
        // A request that is not new is the resumed invocation after waitFor, so the undeploy job
        // has already finished.
        if(!Request.current().isNew){

            // The ID stored in args before suspending is used instead of the parameter.
            appId = (String)Request.current().args.get("appId");

            // If undeploy was async, job already executed
            UndeployTask task = (UndeployTask) Request.current().args.get("undeployTask");
            Throwable error = task.error;
            String errMsg = null;

            if (error != null) {
                errMsg = "Failed to undeploy application '" + appId + "'. Tryed Undeploying from servers " + serverIds;
                Logger.error(error, errMsg);
            }

            // JSON clients get an exception on failure and an empty OK on success. Browser clients
            // get a flash message and a redirect.
            if (isJsonRequest()) {
                if (error != null) {
                    throw new RuntimeException(errMsg, error);
                } else {
                    ok();
                }
            } else {
                if (error != null) {
                    Flash.current().error("Failed to undeploy '" + appId + "'");
                } else {
                    Flash.current().success("Application %s is succesfully undeployed.", appId);
                }

                // Redirecting to referer if possible
                Header header = Request.current().headers.get("referer");

                if (header != null) {
                    String referer = header.value();

                    if (StringUtils.isNotBlank(referer)) {
                        ActionDefinition appDeploymentsList = Router.reverse("Applications.deploymentList");

                        // A referer matching the deployment list or '/apps/<appId>' returns there.
                        // Each of these action calls ends the request, so Servers.index is reached
                        // only when no referer rule matched.
                        if (referer.contains(appDeploymentsList.url) || referer.contains("/apps/" + appId)) {
                            Applications.deploymentList(appId);
                        } else {
                            ActionDefinition appVersionsList = Router.reverse("Applications.versionList");

                            if (referer.contains(appVersionsList.url)) {
                                Applications.versionList(appId);
                            }
                        }
                    }
                }

                // Redirecting to servers list by default.
                Servers.index(null);
            }
        }

        // Stored so the resumed pass can recover the ID.
        Request.current().args.put("appId", appId);
        Application app = Activation.findWebApp(appId);

        List<Server> servers = new ArrayList<>();

        // Only connected servers that hold a local copy are targeted. If none is connected,
        // error() ends the request.
        if (serverIds == null) { // undeploy from all connected servers holding the application
            for (LocalApplication locApp: app.locals) {
                if (locApp.server.isConnected()) {
                    servers.add(locApp.server);
                }
            }
            if (servers.isEmpty()) {
                error("There are no servers with application %s connected.", appId);
            }
        } else {
            for (String serverId: serverIds) {
                // The first disconnected server aborts the whole request, even if other requested
                // servers are connected.
                Server server = Activation.findServer(serverId);

                if (!server.isConnected()) {
                    error("Server %s is not connected.", serverId);
                } else {
                    servers.add(server);
                }
            }
        }

        try {
            // Every server is checked before anything is undeployed. One missing deployment or
            // unsupported undeploy throws before execute, so no server is touched.
            UndeployTask task = new UndeployTask();
            task.appId = appId;

            for (Server server:servers) {
                LocalApplication locapp = LocalApplication.find(appId, server.id);

                // Check if deployed with local deployer
                if (locapp == null) {
                    throw new ActivatingException(String.format("Application '%s' is not deployed to '%s'.", appId, server.name));
                }

                // Check if undeploy for server supported
                if (!locapp.undeploySupported) {
                    throw new ActivatingException(String.format("Undeploying of %s is not supported on '%s'.", task.appId, server.name));
                }

                task.serverIds.add(server.id);
            }
            // blocking call
            Request.current().args.put("undeployTask", task);


            // Suspends the request until the undeploy promise completes. Play then runs this
            // action again from the top with isNew false.
            waitFor(ApplicationUndeployer.execute(task));

        } catch (ActivatingException e) {

            // Validation failures become a Conflict for JSON clients. Others see the message on
            // the application's deployment list.
            if (isJsonRequest()) {
                throw new Conflict(e.getMessage());
            }

            Flash.current().error(e.getMessage());
            Applications.deploymentList(appId);
        }
    }

    /**
     * Advanced error reporting with string formatting of the reason message.
     */
    protected static void error(String reason) {
        // The reason is still passed through String.format, so any '%' in it is read as a format
        // specifier.
        error(reason, new Object[] {});
    }

    /**
     * Advanced error reporting with string formatting of the reason message.
     */
    protected static void error(String format, Object...args) {
        String message = String.format(format, args);

        if (isJsonRequest()) {
            throw new Conflict(message);
        }

        // Unlike undeploy, this reads appId from the request parameters, not from args.
        String appId = Request.current().params.get("appId");

        Flash.current().error(message);
        Applications.deploymentList(appId);
    }

}
