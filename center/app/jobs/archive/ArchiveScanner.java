/*
 * Queues version archives for scanning on one background worker and lets callers wait for a scan
 * to finish. Both `add` overloads and `waitFor` submit a `VersionInfo` to the shared
 * `TaskExecutor`, which merges a request equal to one already pending. `handle` then reloads the
 * version, skips it if it is already flagged scanned, and scans it by database id. A failure is
 * logged and rethrown so that the task's Future reports it.
 */
package jobs.archive;

import java.util.Collection;
import java.util.concurrent.ExecutionException;

import models.Version;
import models.VersionInfo;
import models.util.ArchiveScannerImpl;

import play.Logger;
import play.db.jpa.NoTransaction;
import play.db.jpa.Transactional;

@NoTransaction
public class ArchiveScanner implements TaskHandler<VersionInfo> {

    /**
     * One executor per class: scans run one at a time, and an equal `VersionInfo` already queued
     * reuses its pending Future.
     */
    private static final TaskExecutor<VersionInfo> executor = new TaskExecutor<VersionInfo>(new ArchiveScanner());


    public static void add(Version ver) {
        if (ver.scanned) {
            return;
        }
        add(ver.getVersionInfo());
    }

    public static void add(VersionInfo ver) {
        Logger.info("Adding archive of %s to be scanned.", ver);
        executor.add(ver);
    }

    public static void waitFor(Version v) throws InterruptedException, ExecutionException {
        Logger.info("Waiting for version %s being scanned.", v);
        // A scan already queued for this version is joined rather than repeated. A version already
        // scanned still passes through `handle`, but `prepare` returns null and no scan runs.
        executor.add(v.getVersionInfo()).get();
    }

    public static Collection<VersionInfo> getTasks() {
        return executor.getTasks();
    }


    @Override
    public void handle(VersionInfo task) throws Exception {
        long start = System.currentTimeMillis();
        Logger.info("Scanning archive for %s...", task);
        try {
            Version ver = prepare(task);
            if (ver == null) {
                return;
            }
            ArchiveScannerImpl.scan(ver.id);
            long time = System.currentTimeMillis() - start;
            Logger.info("Processed archive of %s in %d ms.", ver, time);
        } catch (Exception ex) {
            Logger.error(ex, "Scanning archive for %s failed.", task);
            throw ex;
        }
    }


    @Transactional(readOnly = true)
    private Version prepare(VersionInfo task) {
        Version ver = Version.get(task.applicationId, task.versionId);
        if (ver == null) {
            throw new IllegalStateException(String.format("Could not find %s %s.", task.applicationId, task.versionId));
        }
        // Checks the flag again at run time, because the version may have been scanned after it
        // was queued.
        return ver.scanned ? null : ver;
    }
}
