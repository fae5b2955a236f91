/*
 * Runs redeployments of an application version onto a set of servers and keeps each outcome in a
 * result cache keyed by task id. add builds and checks the task through newTask, then queues it.
 * handle makes sure all servers are connected, uploads the version where it is missing, then
 * undeploys and deploys on each server. Callers look up progress and results by id through
 * contains, get and getResult.
 */
package jobs.archive;

import bus.task.TaskException;

import java.util.Collection;

import jobs.Maybe;
import jobs.ResultCache;

import models.LocalApplication;
import models.Server;
import models.ServerCommands;
import models.Version;
import models.exceptions.ActivatingException;
import models.util.Conflict;

import play.Logger;

public class ArchiveRedeployer implements TaskHandler<DeployTask> {
	
	private static final TaskExecutor<DeployTask> executor = new TaskExecutor<>(new ArchiveRedeployer());
	
	private static final ResultCache<Long, Maybe<?>> cache = new ResultCache<>();
	
	/**
	 * Synchronized so two concurrent add calls for the same application cannot both pass the
	 * already-redeploying check in newTask before either is queued.
	 */
	public static synchronized DeployTask add(Version ver, Collection<Server> servers, String path) throws ActivatingException {
		DeployTask task = newTask(ver, servers, path);
		task.future = executor.add(task);
		
		return task;		
	}

	public static boolean contains(Long id) {
		for(DeployTask task : executor.getTasks())
			if(id.equals(task.id))
				return true;
	
		return false;
	}
	
	public static DeployTask get(Long id) {
		for(DeployTask task : executor.getTasks())
			if(id.equals(task.id))
				return task;
	
		return null;		
	}
	
	public static int count() {
		return executor.getTasks().size();
	}
	
	public static Maybe<?> getResult(Long id) {
		return cache.get(id);
	}

	public static DeployTask newTask(Version ver, Collection<Server> servers, String path) throws ActivatingException {
		// Only one redeploy per application may be queued or running, whatever the version.
		if(contains(ver.application.id)) 
			throw new ActivatingException(String.format("Application %s is already being redeployed.", ver.application.id));
		
		DeployTask task = new DeployTask();
		
		task.appId = ver.application.id;
		task.verId = ver.versionId;
		task.path = path;
		
		// Every server must already have the application deployed with redeploy support, and the
		// first server that fails either check rejects the whole task.
		for(Server server : servers) {
			task.serverIds.add(server.id);
			LocalApplication app = LocalApplication.find(ver.application, server);
			if(app != null) {
				if(!app.isRedeploySupported())
					throw new IllegalArgumentException(String.format("Redeploying of application '%s' is not supported on '%s'.", ver.application.id, server.name));
			} else {
				throw new IllegalArgumentException(String.format("Application '%s' is not deployed on '%s'.", ver.application.id, server.name));
			}
		}
		
		return task;
	}

	private static boolean contains(String applicationId) {
		for(DeployTask task : executor.getTasks())
			if(applicationId.equals(task.appId))
				return true;
	
		return false;
	}
	
	@Override
	public void handle(DeployTask task) throws Exception {
		Logger.info("Redeploying %s %s...", task.appId, task.verId);
	
		// handle never rethrows. Success stores a Maybe holding an empty string and any failure
		// stores the throwable, so getResult is how callers learn the outcome.
		try {
			checkOnline(task);
			upload(task);
			redeploy(task);
			cache.set(task.id, new Maybe<>(""));
			Logger.info(String.format("Redeployed %s %s.", task.appId, task.verId));
		} catch(TaskException e) {
			// This message is used only for the log line, and the Maybe keeps the exception
			// itself.
			String message = new StringBuilder()
			.append(e.getClass().getSimpleName())
			.append(": ")
			.append(e.getMessage())
			.toString();
		
			cache.set(task.id, new Maybe<>(e));
			Logger.error("Could not redeploy %s %s: %s", task.appId, task.verId, message);
		} catch(Throwable t) {
			cache.set(task.id, new Maybe<>(t));
			Logger.error(t, "Could not redeploy %s %s", task.appId, task.verId);
		}
	}

	private static void checkOnline(DeployTask task) {
		// Every server is checked before any upload, so one offline server stops the task before
		// anything changes.
		for(String serverId : task.serverIds)
			if(!Server.isConnected(serverId))
				throw new Conflict(String.format("Server %s is not connected.", serverId));
	}

	private static void upload(DeployTask task) throws Exception {
		Version ver = Version.get(task.appId, task.verId);
		for(String serverId : task.serverIds) {
			Server server = Server.findById(serverId);
			// Uploading is awaited only for servers without a deployment of this version, and all
			// uploads finish before redeploy starts.
			if(!ver.hasDeploymentOn(server))
				ver.waitForUploading(server);
		}
	}
	
	private static void redeploy(DeployTask task) {
		for(String serverId : task.serverIds) {
			ServerCommands commands = ServerCommands.get(serverId);
			// Undeploy comes before deploy on each server in turn, and a failure stops the loop,
			// leaving earlier servers redeployed and later ones untouched.
			commands.undeploy(task.appId);
			commands.deploy(task.appId, task.verId, task.path);
		}
	}
}
