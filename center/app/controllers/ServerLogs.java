package controllers;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import controllers.util.At;
import controllers.util.Check;
import controllers.util.Tab;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import javax.persistence.NoResultException;

import jobs.LogFileStreamer;

import models.LogFile;
import models.Permission;
import models.Server;

import org.zeroturnaround.zip.ZipUtil;

import play.db.jpa.Transactional;
import play.mvc.With;

import util.StringEscapeUtil;

/**
 * Controller for server log inspection.
 */
@With(Secure.class)
@At(Tab.APPLICATIONS)
public class ServerLogs extends BaseController {

    /**
     * Sizes are in bytes: 10 KiB are shown inline from the head or the tail.
     */
    private static final long INLINE_HEAD = 10 * 1024;
    private static final long INLINE_TAIL = 10 * 1024;
    private static final long POLL_MAX_SIZE = 512 * 1024;

    public static final long POLL_INTERVAL = 1000;

    /**
     * Lists the log files for a particular server.
     * 
     * @param serverId ID of the server.
     */
    @Transactional(readOnly = true)
    public static void index(String serverId) {
        Server server = Server.findById(serverId);
        if (server == null) {
            // Calling another action redirects and ends this request, so server is non-null below.
            Servers.index(null);
        }
        List<LogFile> logs = LogFile.findAllByServer(server);
        render(server, logs);
    }

    /**
     * Returns the raw log content.
     * 
     * @param id ID of log.
     */
    @Transactional(readOnly = true)
    public static void viewRaw(final String id) {
        try {
            LogFile log = findLog(id);
            File file = log.getFile();
            if (!file.exists()) {
                flash.error("The log file was not found on disk.");
                // index redirects, so rendering below is never reached for a missing file.
                index(log.server.id);
            }
            renderBinary(log.getFile());
        } catch (NoResultException e) {
            notFound(String.format("Log file %s not found.", id));
        }
    }

    /**
     * Returns the entire log in ZIP format.
     * 
     * @param id ID of log.
     */
    @Transactional(readOnly = true)
    public static void zip(final String id) {
        try {
            LogFile log = findLog(id);
            File file = log.getFile();
            if (!file.exists()) {
                flash.error("The log file was not found on disk.");
                index(log.server.id);
            }
            renderBinary(new ByteArrayInputStream(ZipUtil.packEntry(file)), log.getFileName() + ".zip");
        } catch (NoResultException e) {
            notFound(String.format("Log file %s not found.", id));
        }
    }

    /**
     * Renders the log content.
     * 
     * @param id ID of log.
     * @param full Whether to show the start of a log still being downloaded instead of just its tail.
     */
    @Transactional(readOnly = true)
    public static void view(final String id, boolean full) throws IOException {
        try {
            LogFile log = findLog(id);
            File file = log.getFile();
            if (!file.exists()) {
                flash.error("The log file was not found on disk.");
                index(log.server.id);
            }
            // By default only the first INLINE_HEAD bytes are rendered inline.
            long inline = INLINE_HEAD;
            long skip = 0;
            boolean skipped = false;
            if (log.downloadInProgress && !full) {
                // Show only the last INLINE_TAIL bytes of a growing log. For example, a
                // 50,000-byte file gives skip 39,760. A file under 10,240 bytes gives skip 0 and
                // skipped false.
                skip = Math.max(0, file.length() - INLINE_TAIL);
                inline = INLINE_TAIL;
                skipped = skip > 0;
            }
            StringWriter sw = new StringWriter();
            long offset = StringEscapeUtil.write(file, skip, inline, sw, skipped);
            String contents = sw.getBuffer().toString();
            Server server = log.server;
            render(server, log, skipped, contents, offset);
        } catch (NoResultException e) {
            notFound(String.format("Log file %s not found.", id));
        }
    }

    /**
     * Used to poll for log updates.
     * 
     * @param id ID of log.
     * @param offset Offset in file to fetch from (bytes).
     */
    @Transactional(readOnly = true)
    public static void pollUpdates(final String id, final long offset) throws IOException {
        LogFile log = null;
        try {
            log = findLog(id);
        } catch (NoResultException e) {
            // endOfFile renders and ends the request, so log is non-null after this. An unknown id
            // answers "eof", the same as a finished log, so the poller stops.
            endOfFile();
        }
        LogFileStreamer.haste(id);
        // An offset equal to the current file length means no new bytes. A JSON null tells the
        // client the download is still running and to poll again; "eof" tells it to stop.
        if (offset == log.getFile().length()) {
            // No updates.
            if (log.downloadInProgress) {
                // Nothing yet, check back later.
                renderJSON(new JsonNull().toString());
            } else {
                // End of file.
                endOfFile();
            }
        }
        StringWriter sw = new StringWriter();
        // Each poll returns at most POLL_MAX_SIZE bytes (524,288) from offset. The value write
        // returns is sent as total, the same kind of value view hands the page as offset.
        long total = StringEscapeUtil.write(log.getFile(), offset, POLL_MAX_SIZE, sw, false);
        JsonObject result = new JsonObject();
        result.addProperty("total", total);
        result.addProperty("content", sw.toString());
        renderJSON(result.toString());
    }

    /**
     * The log with this id; NoResultException when there is none, as findById gives null then.
     */
    private static LogFile findLog(String id) {
        LogFile log = LogFile.findById(id);
        if (log == null) {
            throw new NoResultException();
        }
        return log;
    }

    /**
     * Renders that the end of the log file has been reached.
     */
    private static void endOfFile() {
        renderJSON(new JsonPrimitive("eof").toString());
    }

    /**
     * Deletes a log file.
     * 
     * @param id The ID of the log.
     */
    @Check(Permission.MANAGE_LOGS)
    public static void delete(final String id) {
        LogFile log = LogFile.findById(id);
        if (log == null) {
            notFound(String.format("Log file %s not found.", id));
        }
        // A log still being downloaded is kept. Both branches end by redirecting to the server's
        // log list.
        if (log.downloadInProgress) {
            flash.error("Cannot remove log file curreently being downloaded.");
        } else {
            log.delete();
            flash.success("Log file removed successfully.");
        }
        index(log.server.id);
    }

    /**
     * Starts the automatic download of the server logs.
     * 
     * @param serverId ID of the server.
     */
    @Check(Permission.MANAGE_LOGS)
    public static void startLog(final String serverId) {
        Server.startDownloadingLogs(serverId);
        flash.success("Started downloading server log.");
        index(serverId);
    }

    /**
     * Stops the automatic download of the server logs.
     * 
     * @param serverId ID of the server.
     */
    @Check(Permission.MANAGE_LOGS)
    public static void stopLog(final String serverId) throws Exception {
        Server.stopDownloadingLogs(serverId);
        flash.success("Stopped downloading server log.");
        index(serverId);
    }

}
