/*
 * Queues deployments of one application version to a set of servers and runs them on a shared task
 * executor. add checks the request through newTask, hands the task to the executor and stores the
 * returned future on it. The executor later calls handle, which runs prepare, upload and deploy in
 * that order. Each outcome is stored in a static result cache keyed by task id, and a deploy or
 * failure event is recorded. Lookups by id, the count and the per-application duplicate check all
 * scan the executor's current task list.
 */
package jobs.archive;

import bus.task.TaskException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.NoResultException;

import jobs.Maybe;
import jobs.ResultCache;

import models.Event;
import models.EventType;
import models.LocalApplication;
import models.Server;
import models.ServerCommands;
import models.Version;
import models.VersionInfo;
import models.exceptions.ActivatingException;
import models.util.Conflict;

import play.Logger;
import play.db.jpa.NoTransaction;
import play.db.jpa.Transactional;

@NoTransaction
public class ArchiveDeployer implements TaskHandler<DeployTask> {

    /**
     * The one executor behind every static method here; its task list is what contains, get, count
     * and the duplicate check read.
     */
    private static final TaskExecutor<DeployTask> executor = new TaskExecutor<>(new ArchiveDeployer());

    /**
     * Holds each handled task's outcome by task id: a Maybe of an empty string on success, or of
     * the thrown exception on failure.
     */
    private static final ResultCache<Long, Maybe<?>> cache = new ResultCache<>();


    /**
     * Synchronized so that concurrent add calls run the duplicate check and the queueing one at a
     * time.
     */
    public static synchronized DeployTask add(Version v, Collection<Server> servers, String path) throws ActivatingException {
        //Starting a new archive deployment
        DeployTask task = newTask(v, servers, path);
        // The future is only known once the executor accepts the task, so it is set after
        // queueing.
        task.future = executor.add(task);
        return task;
    }

    public static boolean contains(Long id) {
        for (DeployTask dt : executor.getTasks())
            if (id.equals(dt.id))
                return true;
        return false;
    }

    public static DeployTask get(Long id) {
        for (DeployTask dt : executor.getTasks())
            if (id.equals(dt.id))
                return dt;
        return null;
    }

    public static int count() {
        return executor.getTasks().size();
    }

    public static Maybe<?> getResult(Long id) {
        return cache.get(id);
    }

    /**
     * Checks every server before anything is queued, and one bad server rejects the whole request.
     * It throws ActivatingException if the application already has a task, a server does not
     * support deploying, or the application is already active there, and IllegalArgumentException
     * for a null server id. An empty collection yields a task with no server ids. The returned
     * task is not queued.
     */
    public static DeployTask newTask(Version ver, Collection<Server> servers, String path) throws ActivatingException {
        if (contains(ver.application.id))
            throw new ActivatingException(String.format("Application %s is already being deployed.", ver.application.id));

        DeployTask result = new DeployTask();
        result.appId = ver.application.id;
        result.verId = ver.versionId;
        result.path = path;
        for (Server server : servers) {
            String serverId = server.id;
            if (serverId == null)
                throw new IllegalArgumentException("Server Id cannot be null.");

            if (!server.deploySupported)
                throw new ActivatingException(String.format("Deploying is not supported on '%s'.", serverId));

            LocalApplication localapp = LocalApplication.find(ver.application, server);
            if (localapp != null && localapp.active != null)
                throw new ActivatingException(String.format("Application '%s' is already deployed on '%s'.", ver.application.id, serverId));

            //seems valid
            result.serverIds.add(serverId);
        }
        return result;
    }

    /**
     * Unlike the public Long overload, this matches on the application id rather than the task id.
     */
    private static boolean contains(String applicationId) {
        for (DeployTask dt : executor.getTasks())
            if (applicationId.equals(dt.appId))
                return true;
        return false;
    }

    /**
     * Failures are never rethrown, so handle returns normally. A TaskException is logged by class
     * name and message only, while any other Throwable is logged with its stack trace. Both cases
     * store the exception and record DEPLOY_FAILED.
     */
    @Override
    public void handle(DeployTask pt) throws Exception {
        Logger.info("Deploying %s %s...", pt.appId, pt.verId);
        try {
            List<String> serverIds = prepare(pt);
            upload(pt, serverIds);
            deploy(pt);
            cache.set(pt.id, new Maybe<>(""));
            Logger.info(String.format("Deployed %s %s.", pt.appId, pt.verId));
            Event.add(EventType.DEPLOY, pt.appId, pt.verId);
        } catch (TaskException e) {
            String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
            cache.set(pt.id, new Maybe<>(e));
            Logger.error("Could not deploy %s %s: %s", pt.appId, pt.verId, msg);
            Event.add(EventType.DEPLOY_FAILED, pt.appId, pt.verId);
        } catch (Throwable t) {
            cache.set(pt.id, new Maybe<>(t));
            Logger.error(t, "Could not deploy %s %s", pt.appId, pt.verId);
            Event.add(EventType.DEPLOY_FAILED, pt.appId, pt.verId);
        }
    }

    /**
     * Returns the servers where this version has no deployment yet; for serverIds [a, b] with the
     * version already on a, it returns [b]. It throws Conflict if a server is disconnected. It
     * also throws Conflict if a server lacks this version but has another active version. A
     * NoResultException from that lookup means no version is active, so the server is kept for
     * upload.
     */
    @Transactional(readOnly = true)
    private static List<String> prepare(DeployTask pt) throws Exception {
        List<String> result = new ArrayList<>();
        Version version = Version.get(pt.appId, pt.verId);
        for (String serverId : pt.serverIds) {
            Server server = Server.findById(serverId);
            if (!server.isConnected())
                throw new Conflict(String.format("Server %s is not connected.", serverId));

            if (!version.hasDeploymentOn(server)) {
                try {
                    String verId = Version.getActiveVersionId(pt.appId, serverId);
                    throw new Conflict(String.format("Application %s has active version (%s) on server %s.", pt.appId, verId, server.name));
                } catch (NoResultException e) {
                    result.add(serverId);
                    Logger.debug("Missing %s on %s.", version, server.name);
                }
            }
        }
        // These servers still need the archive uploaded.
        return result;
    }

    /**
     * Uploads go to one server after another, in the order prepare returned them.
     */
    private static void upload(DeployTask pt, List<String> serverIds) throws Exception {
        VersionInfo version = new VersionInfo(pt.appId, pt.verId);
        for (String serverId : serverIds) {
            Logger.info("Waiting for %s being uploadded to %s.", version, serverId);
            ArchiveUploader.upload(version, serverId, null);
        }
    }

    /**
     * Runs on every server in the task, including those prepare skipped because the version was
     * already there.
     */
    private static void deploy(DeployTask pt) {
        for (String serverId : pt.serverIds) {
            //The actual deploying of the Archive.
            ServerCommands commands = ServerCommands.get(serverId);
            commands.deploy(pt.appId, pt.verId, pt.path);
        }
    }
}
