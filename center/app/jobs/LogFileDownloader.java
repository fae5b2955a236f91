package jobs;

import java.io.File;

import jobs.archive.TaskExecutor;
import jobs.archive.TaskHandler;

import models.LogFile;
import models.ServerCommands;

import org.apache.commons.io.FileUtils;

import play.Logger;
import play.db.jpa.NoTransaction;
import play.db.jpa.Transactional;

import util.FileUtil;

/**
 * Downloads finished (inactive) server log files once, one at a time, resuming after the part
 * that is already local. Active logs are streamed by LogFileStreamer instead.
 */
@NoTransaction
public class LogFileDownloader implements TaskHandler<String> {

    private static final TaskExecutor<String> executor = new TaskExecutor<String>(new LogFileDownloader());

    public static void add(LogFile logFile) {
        executor.add(logFile.id);
    }

    public static void cancel(LogFile logFile) {
        executor.cancel(logFile.id, true);
    }

    public static int count() {
        return executor.getTasks().size();
    }

    @Override
    public void handle(String id) throws Exception {
        // A log that finished while it was streamed: its streamer ends before the local length is
        // taken, so no two writers append to the file.
        LogFileStreamer.stop(id);
        LogFileInfo info = start(id);
        if (info == null) {
            return;
        }
        boolean downloaded = false;
        try {
            long offset = info.file.length();
            File part = ServerCommands.get(info.serverId).downloadLogFile(info.type, info.id, offset);
            if (part != null) {
                try {
                    FileUtil.copyFile(part, info.file, offset > 0);
                } finally {
                    FileUtils.deleteQuietly(part);
                }
            }
            downloaded = true;
            Logger.info("Downloaded log file '%s'.", info);
        } finally {
            finish(info, downloaded);
        }
    }

    @Transactional
    private LogFileInfo start(String id) {
        LogFile log = LogFile.findById(id);
        if (log == null || log.downloaded) {
            return null;
        }
        log.setDownloadInProgress(true);
        log.save();
        return new LogFileInfo(log);
    }

    @Transactional
    private void finish(LogFileInfo info, boolean downloaded) {
        LogFile log = LogFile.findById(info.id);
        if (log != null) {
            log.setDownloadInProgress(false);
            log.setLength(info.file.length());
            log.downloaded = downloaded;
            log.save();
        }
    }
}
