/*
 * Builds a zip diff between the archive files of two versions of an application on a shared task
 * executor. add wraps an ArchiveDiff in a task, queues it and stores the returned future on it.
 * The executor later calls handle, which writes the diff into the ArchiveDiff's output file and
 * marks it ready.
 */
package jobs.archive;

import com.talnolio.liverebel.util.ZipDiffUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

import models.ArchiveDiff;

import org.apache.commons.io.IOUtils;

import play.Logger;
import play.Play;

import util.MiscUtil;

/**
 * The differ for our archives.
 */
public class ArchiveDiffer implements TaskHandler<ZipDiffTask> {

    private static final TaskExecutor<ZipDiffTask> executor = new TaskExecutor<>(new ArchiveDiffer());
    
    public static ZipDiffTask add(ArchiveDiff diff) {
        //Starting diff check
        ZipDiffTask task = newTask(diff);
        task.future = executor.add(task);
        return task;
    }

    private static ZipDiffTask newTask(ArchiveDiff diff) {
        ZipDiffTask task = new ZipDiffTask();
        task.archiveDiff = diff;
        return task;
    }

    @Override
    public void handle(ZipDiffTask task) throws Exception {
        final ArchiveDiff diff = task.archiveDiff;
        //Generate Diff File
        Logger.debug("Handling ZipDiff task " + diff.fromVersion.application.id + " " + diff.fromVersion + " -> " + diff.toVersion);

        File first = diff.fromVersion.getArchive().getFile();
        File second = diff.toVersion.getArchive().getFile();

        // The output file is opened before the try block, so a failure to open it propagates
        // without going through the catch.
        final ZipOutputStream diffOut =
                new ZipOutputStream(new FileOutputStream(diff.zipDiffArchive));

        try {
            // Make the diff
            ZipDiffUtil.makeDiff(first, second, diffOut, Play.tmpDir);
            // Set only after makeDiff returns without an exception.
            diff.ready = true;
            Logger.debug("Finished diffing: ZipDiff task " + diff.fromVersion.application.id + " " + diff.fromVersion + " -> " + diff.toVersion + " is ready");
        } catch (Exception e) {
            IOUtils.closeQuietly(diffOut);
            MiscUtil.rethrow(e);
        }
    }
}
