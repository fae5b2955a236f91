/*
 * JPA entity for a log file fetched from a server, tied to a local file in a "logs" directory that
 * is resolved and created once when the class loads. Static queries pick entries by server, by
 * newest start time per type, or by an unfinished transfer. The startup Inspector job clears
 * leftover in-progress flags and takes the length from disk. startDownloading and stopDownloading
 * send active logs to the streamer and finished, not yet downloaded ones to the downloader, and
 * delete removes the disk file before the row.
 */
package models;

import java.io.File;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Query;

import jobs.LogFileDownloader;
import jobs.LogFileStreamer;

import play.db.jpa.GenericModel;
import play.db.jpa.JPA;
import play.jobs.Job;
import play.jobs.OnApplicationStart;

import util.HumanStringsUtil;
import util.StringUtil;

@Entity
public class LogFile extends GenericModel {


    /**
     * Runs once at application start, when no transfer from the previous run can still be alive;
     * File.length gives 0 if the file is missing.
     */
    @OnApplicationStart
    public static class Inspector extends Job {
        @Override
        public void doJob() throws Exception {
            // clear the in-progress flag of log files left over from the last run
            // and record their current file length
            List<LogFile> logs = findInProgress();
            for (LogFile log : logs) {
                log.downloadInProgress = false;

                long length = log.getFile().length();
                log.length = length;
                log.save();
            }
        }
    }

    /**
     * The relative path resolves against the working directory, and a failure here throws during
     * class initialisation.
     */
    private static final File logDir = prepareLogDir();

    private static File prepareLogDir() {
        File dir = new File("logs").getAbsoluteFile();
        if (dir.isFile()) {
            throw new IllegalStateException("Directory '" + dir + "' is a file");
        }
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new IllegalStateException("Could not create directory '" + dir + "'");
            }
        }
        return dir;
    }

    private static List<LogFile> findInProgress() {
        Query query = JPA.em().createQuery("from LogFile where downloadInProgress = true");
        return query.getResultList();
    }

    public static List<LogFile> findAllByServer(Server server) {
        return findAllByServer(server.id);
    }

    public static List<LogFile> findAllByServer(String serverId) {
        Query query = JPA.em()
                .createQuery("from LogFile where server.id = ? order by active desc, started desc")
                .setParameter(1, serverId);
        return query.getResultList();
    }

    /**
     * The correlated subquery keeps rows whose start time equals the latest start of some type on
     * the same server, which gives the newest entry of each type; ties return several rows.
     */
    public static List<LogFile> getLatest(Server server) {
        Query query = JPA.em()
                .createQuery("from LogFile l "
                        + "where l.server = ?"
                        + " and l.started in (select max(ll.started) from LogFile ll where ll.server = l.server group by ll.type)")
                .setParameter(1, server);
        return query.getResultList();
    }

    /**
     * Native SQL skips the overridden delete, so the files under the log directory stay on disk.
     */
    public static void deleteAll(Server server) {
        JPA.em().createNativeQuery("delete from LogFile where server = :server_id")
                .setParameter("server_id", server.id)
                .executeUpdate();
    }

    @Id
    public String id;

    @ManyToOne
    @JoinColumn(name = "server", nullable = false)
    public Server server;

    public LogFileType type;

    public long jvmStarted;

    public long started;

    /**
     * Boxed, so it can be null.
     */
    public Long finished;

    public boolean active;

    public boolean downloadInProgress;

    public boolean downloaded;

    public long length;

    /**
     * Daemon names use the server id and start time, so two daemon entries of one server with
     * equal start times map to the same file; agent names use the entity id.
     */
    public String getFileName() {
        if (LogFileType.DAEMON.equals(getType())) {
            return String.format("lr-daemon-%s-%s.log", server.id, StringUtil.formatAsTimestamp(started));
        } else {
            return String.format("lr-agent-%s.log", id);
        }
    }

    public File getFile() {
        return new File(logDir, getFileName());
    }

    public Date getStartedAsDate() {
        return new Date(started);
    }

    public String getStartedAsHumanDate() {
        return HumanStringsUtil.getHumanDateInPast(getStartedAsDate());
    }

    public void setDownloadInProgress(boolean downloadInProgress) {
        this.downloadInProgress = downloadInProgress;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public LogFileType getType() {
        // entries without a type are treated as agent logs
        return this.type == null ? LogFileType.AGENT : this.type;
    }

    @Override
    public String toString() {
        return getFileName();
    }

    /**
     * The file goes first; if it cannot be removed the exception leaves the row in place.
     */
    @Override
    public LogFile delete() {
        File file = getFile();
        if (file.exists()) {
            boolean deleted = file.delete();
            if (!deleted) {
                throw new RuntimeException("Could not delete file '" + file + "'");
            }
        }
        return super.delete();
    }

    /**
     * Active logs are streamed by id and inactive ones are queued for a single download; an
     * inactive, downloaded log does nothing.
     */
    public void startDownloading() {
        if (active) {
            LogFileStreamer.start(id);
        } else if (!downloaded) {
            LogFileDownloader.add(this);
        }
    }

    public void stopDownloading() {
        if (active) {
            LogFileStreamer.stop(id);
        } else if (!downloaded) {
            LogFileDownloader.cancel(this);
        }
    }
}
