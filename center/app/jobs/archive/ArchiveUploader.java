/*
 * Uploads a version's archive to a server on one background worker, sending a changeset where it
 * can and the full archive otherwise. Public `waitFor` and `upload` build an `UploadTask` and
 * block on its Future, rethrowing the handler's own exception. `handle` calls `prepare`; if the
 * archive is not yet available, it waits for `ArchiveDownloader` and calls `prepare` once more.
 * `prepare` returns an `UploadInfo` holding the diff or the full file. The final step sends it
 * through `ServerCommands`, falling back to the full archive if the changeset upload fails.
 */
package jobs.archive;

import bus.task.TaskException;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.ExecutionException;

import models.ArchiveDiff;
import models.Server;
import models.ServerCommands;
import models.Version;
import models.VersionInfo;
import models.util.Conflict;

import play.Logger;
import play.db.jpa.NoTransaction;
import play.db.jpa.Transactional;
import play.exceptions.JavaExecutionException;

@NoTransaction
public class ArchiveUploader implements TaskHandler<UploadTask> {

    /**
     * Single worker, so uploads run one after another; an equal `UploadTask` already queued shares
     * its Future.
     */
    private static final TaskExecutor<UploadTask> executor = new TaskExecutor<UploadTask>(new ArchiveUploader());


    public static void waitFor(Version v, Server server) throws Exception {
        waitFor(v, server, false);
    }

    public static void waitFor(Version v, Server server, boolean diff) throws Exception {
        // Returns at once if the version is already deployed there; otherwise blocks until the
        // upload ends. With diff, the server's active version becomes the diff base; without diff,
        // or when it is null, a full upload is made.
        if (v.hasDeploymentOn(server)) {
            Logger.debug("Application %s is already available on %s.", v, server.name);
        } else {
            Version currentlyDeployedVersion = v.application.getActiveVersion(server);
            Logger.info("Waiting for version %s being uploadded to %s.", v, server.name);
            // For example, with diff false the base is null, `newTask` leaves `diff` false, and a
            // full upload follows.
            upload(v, server, diff ? currentlyDeployedVersion : null);
        }
    }

    private static void upload(Version ver, Server server, Version currentlyActiveVersion) throws Exception {
        UploadTask task = newTask(ver, server, currentlyActiveVersion);
        upload(task);
    }

    public static void upload(VersionInfo ver, String serverId, String diffFromVersionId) throws Exception {
        UploadTask task = newTask(ver, serverId, diffFromVersionId);
        upload(task);
    }

    /**
     * Future.get wraps the handler's exception in ExecutionException, and the job may add a
     * JavaExecutionException layer. Both layers are peeled off so callers see the original
     * exception. A non-Exception Throwable is wrapped in RuntimeException.
     */
    private static void upload(UploadTask task) throws Exception {
        try {
            executor.add(task).get();
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof JavaExecutionException) {
                cause = ((JavaExecutionException) cause).getCause();
            }
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    public static UploadTask newTask(Version ver, Server server) {
        return newTask(ver, server, null);
    }

    private static UploadTask newTask(Version ver, Server server, Version diffFrom) {
        return newTask(
                new VersionInfo(ver.application.id, ver.versionId),
                server.id,
                diffFrom == null ? null : diffFrom.versionId);
    }

    /**
     * `diff` becomes true only when a base version id is given, so a null id always means a full
     * upload.
     */
    private static UploadTask newTask(VersionInfo ver, String serverId, String diffFromVersionId) {
        UploadTask result = new UploadTask();
        result.version = ver;
        result.serverId = serverId;
        if (diffFromVersionId != null) {
            result.diff = true;
            result.diffFromVersionId = diffFromVersionId;
        }
        return result;
    }

    /**
     * Compares only the version, not the server, so an upload of this version to any server
     * counts.
     */
    public static boolean isVersionBeingUploaded(Version ver) {
        VersionInfo versionInfo = ver.getVersionInfo();
        for (UploadTask task : executor.getTasks()) {
            if (versionInfo.equals(task.version)) {
                return true;
            }
        }
        return false;
    }

    public static Collection<UploadTask> getTasks() {
        return executor.getTasks();
    }

    @Override
    public void handle(UploadTask task) throws Exception {
        Logger.info("Uploading %s %s...", task.version.applicationId, task.version.versionId);
        try {
            UploadInfo upload;
            try {
                // Returns null when the server already has a deployment of this version; then
                // nothing is uploaded.
                upload = prepare(task);
                if (upload == null) {
                    return;
                }
            } catch (ArchiveNotAvailableException ex) {
                // Blocks until the archive download finishes, then retries once. A second
                // ArchiveNotAvailableException is not caught here and propagates to the caller's
                // Future.
                ArchiveDownloader.waitFor(task.version);
                upload = prepare(task);
                if (upload == null) {
                    return;
                }
            }
            upload(task, upload);
        } catch (TaskException ex) {
            Logger.error(String.format("Could not upload %s %s: %s", task.version.applicationId, task.version.versionId, ex.getMessage()));
            throw ex;
        } catch (Exception ex) {
            Logger.error(ex, String.format("Could not upload %s %s:", task.version.applicationId, task.version.versionId));
            throw ex;
        }
        Logger.info(String.format("Uploaded %s %s.", task.version.applicationId, task.version.versionId));
    }


    @Transactional(readOnly = true)
    private UploadInfo prepare(UploadTask task) throws ArchiveNotAvailableException {
        Server server = Server.findById(task.serverId);
        // A disconnected server fails at once with a Conflict, before the version is looked up.
        if (!server.isConnected()) {
            throw new Conflict(String.format("Server %s is not connected.", task.serverId));
        }
        Version ver = Version.get(task.version.applicationId, task.version.versionId);
        if (ver == null) {
            throw new IllegalStateException(String.format("Could not find %s.", task.version));
        }
        // server possibly already has this version deployed
        if (ver.hasDeploymentOn(server)) {
            return null;
        }
        // is version available?
        if (!ver.available) {
            // Caught in `handle`, which triggers the download wait.
            throw new ArchiveNotAvailableException();
        }
        Logger.debug("Application %s is already available.", ver);
        UploadInfo result = new UploadInfo();

        // Kept in every case, so that `upload` can fall back to the full archive.
        result.originalArchive = ver.getArchive().getFile();

        // trying to diff archive
        if (task.diff) {
            Version from = Version.get(task.version.applicationId, task.diffFromVersionId);
            Logger.info("Found version " + from + ", appId = " + task.version.applicationId +", task.diffFrom = " + task.diffFromVersionId);

            // A changeset is built only when the base version has no `deployedServer`; otherwise
            // the full archive is sent.
            if (from.deployedServer != null) {
                Logger.info("Preparing app %s update versions %s -> %s. Version %s was deployed to server %s. Unable to do changeset upload.", ver.application.id, from.id, ver.id, from.id, from.deployedServer);
                result.file = result.originalArchive;
            } else {
                try {
                    Logger.debug("Preparing app %s update versions %s -> %s. Doing changeset upload. ", ver.application.id, from.id, ver.id);
                    ArchiveDiff diff = new ArchiveDiff(from, ver);
                    // Any failure while building or readying the diff leads to the full archive
                    // instead of failing the task.
                    diff.ready();

                    result.file = diff.zipDiffArchive;
                    result.diffed = true;
                } catch (Exception ex) {
                    Logger.warn("Unable to make a diff for app %s, versions %s -> %s. Fallback to full archive sending. Exception is: %s", ver.application.id, from.id, ver.id, ex.getMessage());
                    // Fallback to full archive sending
                    result.diffed = false;
                    result.file = result.originalArchive;
                }
            }
        }
        // Epoch milliseconds of the add time, or null when the version has no add time.
        result.added = ver.added == null ? null : ver.added.getTime();
        result.serverDeployed = ver.deployedServerId;

        return result;
    }

    /**
     * Without a diff, `file` may be null, so only `originalArchive` is used. A failed changeset
     * upload is only logged before the full upload runs. A failure of the full upload propagates.
     */
    private static void upload(UploadTask task, UploadInfo upload) {
        String applicationId = task.version.applicationId;
        if (upload.diffed) {
            try {
                ServerCommands.get(task.serverId).uploadVersion(upload.file, upload.added, upload.serverDeployed, true, applicationId);
                return;
            } catch (Exception te) {
                Logger.warn("Unable to perform changeset upload app %s, ver %s, server %s", applicationId, task.version, task.serverId);
            }
        }
        // Fallback to full archive sync.
        ServerCommands.get(task.serverId).uploadVersion(upload.originalArchive, upload.added, upload.serverDeployed, false, applicationId);
    }

    /**
     * `file` is what the changeset upload sends, and `diffed` says whether it is a diff.
     * `originalArchive` is always the full file.
     */
    private static class UploadInfo {
        File file;
        Long added;
        String serverDeployed;
        boolean diffed;
        File originalArchive;
    }

    /**
     * Checked exception used only between `prepare` and `handle` to signal that the archive still
     * has to be downloaded.
     */
    private static class ArchiveNotAvailableException extends Exception {
    }
}
