package controllers;

import controllers.util.At;
import controllers.util.Check;
import controllers.util.Tab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jobs.Maybe;
import jobs.archive.ArchiveDeployer;
import jobs.archive.DeployTask;

import models.Application;
import models.Permission;
import models.Server;
import models.Version;
import models.exceptions.ActivatingException;
import models.util.Conflict;

import play.mvc.With;

/**
 * Central actions for application deployment.
 */
@With(Secure.class)
@At(Tab.APPLICATIONS)
@Check(Permission.DEPLOY)
public class Deploy extends BaseController {

	/** Applications page tab. */
	public static final String SOURCE_TAB_APPS = "apps";

	/**
	 * Activate version of application on servers.
	 * 
	 * @param appId
	 *            application identifier
	 * @param verId
	 *            version identifier
	 * @param serverIds
	 *            servers
	 * @param path
	 *            path to application
	 * @throws Throwable
	 *             error of the finished deploy task
	 */
	public static void deploy(String appId, String verId, Set<String> serverIds, String path)
			throws Throwable {
		// A JSON request may be resumed after waitFor. On resume it reports the stored task result
		// instead of starting a new deploy.
		if (isJsonRequest()) {
			// resumed request: report the result of the deploy task
			if (!request.isNew) {
				// Set at line 234 before the request was suspended.
				Long id = (Long) request.args.get("id");
				Maybe<?> result = ArchiveDeployer.getResult(id);
				if (result == null) {
					throw new Conflict("No result found.");
				} else if (result.isError()) {
					// A failed task surfaces as the exception the task itself raised.
					throw result.getException();
				} else {
					ok();
				}
			}
		}
		
		Application app = Activation.findWebApp(appId);
		Version ver = Activation.findVersion(app, verId);
		// A resumed page request shows the result on the deployment list.
		if (!request.isNew) {
			Maybe<?> result = ArchiveDeployer.getResult((Long) request.args.get("id"));
			addFlashMessages(app, ver, result == null ? new IllegalStateException("No result found.") : result.getException());
			flash.keep();
			Applications.deploymentList(appId);
		}

		List<Server> servers = new ArrayList<Server>();
		// Null means every connected server. A non-null empty set skips this check and deploys to
		// no servers.
		if (serverIds == null) {
			// add all connected servers
			for (Server s : Server.getConnected()) {
				servers.add(s);
			}
			if (servers.isEmpty()) {
				error("There are no servers connected.");
			}
		} else {
			// add selected servers
			for (String serverId : serverIds) {
				Server server = Activation.findServer(serverId);
				if (server.isConnected()) {
					servers.add(server);
				} else {
					// Any disconnected server in the selection aborts the whole deploy.
					error("Server %s is not connected.", serverId);
				}
			}
		}

		try {
			DeployTask task = ArchiveDeployer.add(ver, servers, path);
			request.args.put("id", task.id);
			// Suspends the request until the task's future completes.
			waitFor(task.future);
		} catch (ActivatingException e) {
			// JSON callers get a Conflict. Others see the message on the deployment list.
			if (isJsonRequest()) {
				throw new Conflict(e.getMessage());
			}
			flash.error(e.getMessage());
			Applications.deploymentList(appId);
		}
	}

	/**
	 * Fail the AJAX request or display the list of deployments, see {@link #error(String, Object...)}.
	 * @param reason the error message
	 */
	protected static void error(String reason) {
		// The reason still passes through String.format, so a literal percent sign must be written
		// as "%%".
		error(reason, new Object[0]);
	}
	
	/**
	 * Fail the AJAX request or display the list of deployments. The message is formatted
	 * with {@link String#format(String, Object...)}.
	 * 
	 * @param format the format string
	 * @param args additional format arguments
	 */
	protected static void error(String format, Object... args) {
		String message = String.format(format, args);
		if (isJsonRequest()) {
			throw new Conflict(message);
		}

		// The deployment list needs the application id, taken from the request since error() has
		// no such argument.
		String appId = request.params.get("appId");
		flash.error(message);
		Applications.deploymentList(appId);
	}
	
	/**
	 * Check the status of deployment.
	 * 
	 * @param id
	 *            identifier of deploy task
	 */
	public static void ajaxPoll(Long id) {
		// Returns a plain OK for non-JSON requests and while ArchiveDeployer still holds the task.
		// Only a finished task's result is reported.
		if (!isJsonRequest() || ArchiveDeployer.contains(id)) {
			ok();
		}
		Maybe<?> result = ArchiveDeployer.getResult(id);
		if (result == null) {
			notFound();
		}
		Map<String, String> response = new HashMap<String, String>();
		response.put("success", String.valueOf(!result.isError()));
		response.put("error", result.isError() ? result.getException().getMessage() : null);
		renderJSON(response);
	}

	/**
	 * Add deploy result messages to Flash cookie.
	 * 
	 * @param app
	 *            application
	 * @param ver
	 *            application version
	 * @param error
	 *            exception thrown or <code>null</code>
	 */
	private static void addFlashMessages(Application app, Version ver, Throwable error) {
		if (error == null) {
			flash.success("Deployed %s %s successfully.", app.id, ver.versionId);
		} else {
			flash.error("Deploying of %s %s failed: %s: %s", app.id, ver.versionId, error.getClass().getSimpleName(),
					error.getMessage());
		}
		flash.discard();
	}
}
