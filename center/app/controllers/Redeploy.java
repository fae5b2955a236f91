package controllers;

import controllers.util.At;
import controllers.util.Tab;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jobs.Maybe;
import jobs.archive.ArchiveRedeployer;
import jobs.archive.DeployTask;

import models.Application;
import models.LocalApplication;
import models.Server;
import models.Version;
import models.util.Conflict;

import play.Invoker.Suspend;
import play.db.jpa.Transactional;
import play.mvc.With;
import play.mvc.results.Result;

/**
 * Manual redeployment controller.
 */
@With(Secure.class)
@At(Tab.APPLICATIONS)
public class Redeploy extends BaseController {

	/**
	 * True if manual redeployment is enabled.
	 */
	private static final boolean ENABLED = false;

	/**
	 * Checks if interactive deployment is enabled.
	 */
	public static boolean isEnabled() {
	    return ENABLED;
	}

	/**
	 * Prepares the deployment user interface.
	 * @param appId Application ID
	 * @param verId Version ID
	 * @param serverIds List of server IDs that allow deployment
	 */
	@Transactional(readOnly=true)
	public static void prepare(String appId, String verId, Set<String> serverIds) {
		Application app = Activation.findWebApp(appId);
		Version ver = Activation.findVersion(app, verId);
		render(app, ver, serverIds);
	}

	/**
	 * Redeploys a version to connected servers.
	 * @param appId Application ID
	 * @param verId Version ID
	 * @param serverIds List of server IDs to redeploy
	 * @param path Deployment path
	 * @throws Throwable
	 */
	public static void redeploy(String appId, String verId, Set<String> serverIds, String path) throws Throwable {
		// Once the deploy future completes, a suspended JSON request is invoked again with isNew
		// false, and the task ID stored before suspending is read back here.
		if (isJsonRequest() && !request.isNew) {
			Long id = (Long)request.args.get("id");
			Maybe<?> result = ArchiveRedeployer.getResult(id);
			if(result == null) {
			    throw new Conflict("No result found.");
			} else if(result.isError()) {
			    // The deployment's own failure becomes the response.
			    throw result.getException();
			} else {
			    ok();
			}
		}

		Application app = Activation.findWebApp(appId);
		Version ver = Activation.findVersion(app, verId);
		List<Server> servers = new ArrayList<Server>();

		// Without explicit IDs, every connected server holding a local copy is a target.
		if(serverIds == null) {
			for(LocalApplication local : app.locals) {
				if(local.server.isConnected())
					servers.add(local.server);
			}
			if(servers.isEmpty())
				error("There are no servers connected.");
		} else {
			for(String serverId : serverIds) {
				Server server = Activation.findServer(serverId);
				if(server.isConnected())
					servers.add(server);
				else
					error("Server %s is not connected.", serverId);
			}
		}
		// Servers already running this version are dropped.
		for(Iterator<Server> it = servers.iterator(); it.hasNext();) {
			Server server = it.next();
			Version currentVer = app.getActiveVersion(server);
			if(currentVer != null && verId.equals(currentVer.versionId))
				it.remove();
		}
		if(servers.isEmpty()) { //No servers remain where we can deploy.
			error("Version %s is already active.", verId);
		}

		try {
			DeployTask task = ArchiveRedeployer.add(ver, servers, path);
			if(isJsonRequest()) {
				//AJAX request
				request.args.put("id", task.id); //Add to route args.
				// Suspends the request until the task finishes; see the check at the top.
				waitFor(task.future);
			} else {
				//Normal redirect
				status(appId, verId, task.id);
			}
		} catch (Exception e) {
			// Play ends actions by throwing Result and Suspend, so these must pass through rather
			// than be shown as flash errors.
			if ((e instanceof Result) || (e instanceof Suspend)) {
				throw e;
			} else {
				flash.error(e.getMessage());
				Applications.deploymentList(appId);
			}
		}
	}

	/**
	 * Throws conflict with the given message, and either converts it to a flash
	 * message and redirects, or returns 409 status depending on the request type.
	 * @param reason Reason for failure.
	 */
	protected static void error(String reason) {
		// The reason is still treated as a format, so a literal % must be written as %%.
		error(reason, new Object[0]);
	}

	/**
	 * Formats the message and reports it like {@link #error(String)}.
	 */
	protected static void error(String format, Object... args) {
		String message = String.format(format, args);
		if(isJsonRequest()) {
			throw new Conflict(message);
		} else {
			// The app ID comes from request parameters because this method has no such argument.
			String appId = request.params.get("appId");
			flash.error(message);
			Applications.deploymentList(appId);
		}
	}

	/**
	 * Views status of queued a deployment task.
	 * @param appId Application ID
	 * @param verId Version ID
	 * @param id Task ID
	 */
	@Transactional(readOnly=true)
	public static void status(String appId, String verId, Long id) {
		Application app = Activation.findWebApp(appId);
		Version ver = Activation.findVersion(app, verId);
		boolean running = ArchiveRedeployer.contains(id);
		Maybe<?> result = ArchiveRedeployer.getResult(id);
		if(running || result != null) {
			Throwable error = (result == null ? null : result.getException());
			render(app, ver, id, running, error);
		} else {
			//Neither a running task nor a result exists.
			notFound();
		}
	}

	/**
	 * Gets status of queued a deployment task as JSON.
	 * @param appId Application ID
	 * @param verId Version ID
	 * @param id Task ID
	 */
	@Transactional(readOnly=true)
	public static void pollStatus(String appId, String verId, Long id) {
		//Task still running.
		if(ArchiveRedeployer.contains(id))
			ok();

		// Only reached when the task has left the queue; a missing result yields a null error.
		Application app = Activation.findWebApp(appId);
		Version ver = Activation.findVersion(app, verId);
		Maybe<?> result = ArchiveRedeployer.getResult(id);
		Throwable error = (result == null ? null : result.getException());
		render(app, ver, error);
	}

}
