/*
 * Downloads a server's log file into a local file in the background, one streamer per log id held
 * in a class-locked registry. The constructor loads the LogFile row, decides whether to resume
 * from the local file's size, and marks the download as in progress. Each streamer runs on its own
 * single-thread executor. It fetches the next chunk from the server, appends it to the local file,
 * then sleeps for the poll interval. It repeats until stop(), a failure or an interrupt ends the
 * loop. When the job ends, the row's flag and length are written back, unless it was shut down,
 * and the registry entry is dropped.
 */
package jobs;

import bus.task.ShutdownException;
import bus.task.TaskException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import models.LogFile;
import models.ServerCommands;

import org.apache.commons.io.FileUtils;

import play.Logger;
import play.db.jpa.JPA;
import play.db.jpa.NoTransaction;
import play.db.jpa.Transactional;
import play.jobs.Job;

import util.FileUtil;

@NoTransaction
public class LogFileStreamer extends Job {

    private static final long POLL_INTERVAL_NORMAL = 30 * 1000;
    private static final long POLL_INTERVAL_HASTE = 1000;
    private static final long HASTE_TIMEOUT = 2000;

    /**
     * Registry of running streamers by log id, guarded by the class lock. An entry stays until
     * doJob's finally calls finished, so start on a finished id creates a fresh streamer.
     */
    private static final Map<String, LogFileStreamer> tasks = new HashMap<String, LogFileStreamer>();

    public static synchronized void start(String id) {
        Logger.debug("Starting %s", id);
        if (tasks.containsKey(id)) {
            Logger.debug("Already streaming log %s", id);
            return;
        }
        LogFileStreamer task = new LogFileStreamer(id);
        tasks.put(id, task);
        task.start();
    }

    /**
     * The lock is released in doStop before waiting on the future. Waiting while holding it would
     * block the job's own finished() call, which needs the same class lock, and neither side could
     * proceed.
     */
    public static void stop(String id) {
        Logger.debug("Stopping %s", id);
        Future future = doStop(id);
        if (future != null) {
            try {
                future.get();
            } catch (Exception e) {
                Logger.error(e, "Downloading log %s failed.", id);
            }
        }
    }

    private static synchronized Future doStop(String id) {
        LogFileStreamer task = tasks.get(id);
        if (task == null) {
            return null;
        }
        return task.stop();
    }

    public static synchronized void haste(String id) {
        LogFileStreamer task = tasks.get(id);
        if (task == null) {
            Logger.warn("No server found: %s", id);
            return;
        }
        task.haste();
    }

    private static synchronized void finished(String id) {
        tasks.remove(id);
    }

    public static int count() {
        return tasks.size();
    }

    private LogFileInfo info;
    private boolean append;

    private volatile boolean finish;
    private volatile boolean stop;
    private volatile boolean shutdown;
    private volatile Future future;
    private volatile long hasteUntil;

    public LogFileStreamer(String id) {
        LogFile logFile = LogFile.findById(id);
        if (logFile == null) {
            throw new IllegalStateException(String.format("Log file %s not found.", id));
        }
        info = new LogFileInfo(logFile);
        // A non-empty local file means an earlier download left data, so fetching resumes after
        // its last byte instead of rewriting it.
        append = logFile.getFile().length() > 0;
        logFile.setDownloadInProgress(true);
        logFile.save();
    }

    public void doJob() throws Exception {
        try {
            doJobInternal();
        } finally {
            // An interrupt or ShutdownException sets shutdown, and then the row is not written
            // back.
            if (!shutdown) {
                save();
            }
            finished(info.id);
        }
    }

    /**
     * Updates the LogFile table alone: the request that stops this download (ServerLogs.stopLog)
     * has updated the Server table and waits for this job, so reading the log with its server
     * would wait for that request's table lock until the lock times out.
     */
    @Transactional
    private void save() {
        try {
            JPA.em().createQuery("update LogFile set downloadInProgress = false, length = ?1 where id = ?2")
                    .setParameter(1, info.file.length()).setParameter(2, info.id).executeUpdate();
        } catch (Throwable t) {
            Logger.error(t, "Could not update server log entry.");
        }
    }

    private void doJobInternal() throws Exception {
        File file = info.file;
        // Example: a local file of 500 bytes makes the first request ask from offset 500. If that
        // chunk copies 200 bytes, the next request starts at 700.
        long offset = append ? file.length() : 0;
        if (append) {
            Logger.info("Appending log file '%s' (local size: %d bytes)...", info, offset);
        } else {
            Logger.info("Writing log file '%s'...", info);
        }

        
        while (!finish) {
            File tempFile = null;
            try {
                ServerCommands server = ServerCommands.get(info.serverId);
                // A null temp file means nothing new arrived; offset stays put and the loop just
                // waits.
                tempFile = server.downloadLogFile(info.type, info.id, offset);
                if (tempFile != null) {
                    try {
                        int length = FileUtil.copyFile(tempFile, file, append);
                        offset += length;
                        // After the first chunk, later copies must add to the file rather than
                        // replace what was just written.
                        append = true;
                    } finally {
                        // The temp file is deleted even when the copy throws.
                        FileUtils.deleteQuietly(tempFile);
                    }
                }

                // Checking finish and waiting under the same monitor that stop() takes for
                // notifyAll means a stop can't slip in between the check and the wait and leave
                // this thread asleep for a full interval.
                synchronized (this) {
                    if (!finish) {
                        // The interval is read when the wait begins, so a haste() call during a
                        // 30-second wait does not shorten it; only the next wait uses the 1-second
                        // interval.
                        wait(getInterval());
                    }
                }
                
            } catch (Throwable e) {
                // Every failure ends the loop; there is no retry. Only interrupts and shutdowns
                // skip the final row update.
                if (e instanceof InterruptedException || e instanceof ShutdownException) {
                    shutdown = true;
                } else if (e instanceof TaskException) {
                    Logger.error("Failed to download log file '%s': %s", info, e.getMessage());
                } else {
                    Logger.error(e, "Failed to download log file '%s'", info);
                }
                finish = true;
            }
        }
        Logger.info("Finished writing log file '%s'.", info);
    }

    public void start() {
        if (future != null) {
            throw new IllegalStateException("Task is already started.");
        }
        ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // The job is handed to the executor as a Runnable; Play's Job run path leads to doJob.
        // Shutting the executor down right away still lets this submitted task finish, then frees
        // the thread.
        future = executor.submit((Runnable) this);
        executor.shutdown();
    }

    @SuppressFBWarnings("NN_NAKED_NOTIFY")
    public Future stop() {
        if (future == null) {
            throw new IllegalStateException("Task has not been started.");
        }
        // Only the first stop logs and wakes the loop; later calls just return the same future.
        if (!finish) {
            Logger.info("Stopping writing log file '%s'...", info);
            finish = true;
            stop = true;
            synchronized (this) {
                notifyAll();
            }
        }
        return future;
    }

    public void haste() {
        long now = System.currentTimeMillis();
        // Logs only when the previous haste window has already lapsed, so repeated calls inside
        // the window stay quiet.
        if (hasteUntil < now) {
            Logger.debug("Log file '%s' is now fetched every %d second(s).", info, POLL_INTERVAL_HASTE / 1000);
        }
        // Each call pushes the window to two seconds from now. Example: haste at t=10000 sets
        // hasteUntil to 12000, and a wait that starts before then lasts 1 second.
        hasteUntil = now + HASTE_TIMEOUT;
    }

    private long getInterval() {
        return System.currentTimeMillis() < hasteUntil ? POLL_INTERVAL_HASTE : POLL_INTERVAL_NORMAL;
    }
}
