/*
 * Validates and queues activations of an application version on one static executor, allowing at
 * most one queued task per application. add builds a task through newTask and stores the
 * executor's Future on it. newTask rejects an application that already has a task, a negative
 * timeout, and any server where the chosen update mode cannot be used. handle just runs the task,
 * and the lookups read the executor's current task list.
 */
package jobs.archive;

import java.util.Collection;

import jobs.update.ActivationTask;

import models.LocalApplication;
import models.Server;
import models.UpdateMode;
import models.Version;
import models.exceptions.ActivatingException;

import play.db.jpa.NoTransaction;

@NoTransaction
public class ArchiveActivator implements TaskHandler<ActivationTask> {
    private static final TaskExecutor<ActivationTask> executor = new TaskExecutor<ActivationTask>(
            new ArchiveActivator());

    /**
     * Runs under the class lock, so the duplicate check in newTask and the enqueue cannot
     * interleave with another add of the same application.
     */
    public static synchronized ActivationTask add(Version version, Collection<Server> servers, Long timeout, boolean pause,
            UpdateMode mode) throws ActivatingException {
        ActivationTask task = newTask(version, servers, timeout, pause, mode);
        add(task);
        return task;
    }

    public static synchronized void add(ActivationTask task) {
        task.setFuture(executor.add(task));
    }

    public static ActivationTask newTask(Version version, Collection<Server> servers, Long timeout, boolean pause,
            UpdateMode mode) throws ActivatingException {
        String applicationId = version.application.id;

        // Tasks are matched by application id; while a task for app "a" is held by the executor, a
        // second request for "a" fails here.
        if (contains(applicationId)) {
            throw new ActivatingException(String.format("Application %s is already being updated.", applicationId));
        }

        // A null timeout passes, and so does zero.
        if (timeout != null && timeout < 0) {
            throw new ActivatingException("Timeout cannot be negative.");
        }

        // Every server is checked before the task is created, so one unsuitable server rejects the
        // whole activation and nothing is queued.
        for (Server server : servers) {
            LocalApplication local = LocalApplication.find(version.application, server);

            // Hot-patching is refused on dirty applications; other modes need offline update support
            if (UpdateMode.HOTPATCH.equals(mode)) {
                if (local.dirty) {
                    throw new ActivatingException(String.format(
                            "Application %s is dirty on %s. Cannot use hot-patching.", version, server.name));
                }
            } else {
                local.checkOfflineUpdateSupport();
            }
        }

        return new ActivationTask(version, servers, timeout, pause, mode);
    }

    private static boolean contains(String applicationId) {
        for (ActivationTask task : executor.getTasks()) {
            if (applicationId.equals(task.getApplicationId())) {
                return true;
            }
        }
        return false;
    }

    public static Collection<ActivationTask> getTasks() {
        return executor.getTasks();
    }

    /**
     * Returns null when no current task has this id; taskId must not be null, because equals is
     * called on it.
     */
    public static ActivationTask getTask(Long taskId) {
        for (ActivationTask task : executor.getTasks()) {
            if (taskId.equals(task.getId())) {
                return task;
            }
        }
        return null;
    }

    @Override
    public void handle(ActivationTask task) throws Exception {
        // Any exception from run propagates to the executor.
        task.run();
    }
}
