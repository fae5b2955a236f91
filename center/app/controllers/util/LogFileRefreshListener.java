/*
 * Keeps the stored LogFile records of a server in step with the log files its agent reports, and
 * starts or stops downloading each file. On an agent or daemon connect, the public update fetches
 * that agent's whole list of the matching log type. On a log file start or finish event, only that
 * one file's record is rewritten. Every path ends in the private update, which writes one record.
 */
package controllers.util;

import bus.task.AgentInfo;
import bus.task.AgentManager;
import bus.task.DaemonInfo;
import bus.task.LogFileInfo;
import bus.task.TaskException;

import java.util.List;

import models.LogFile;
import models.LogFileType;
import models.Server;
import models.ServerCommands;

import play.Logger;

public class LogFileRefreshListener extends AgentAdapter {

    @Override
    public void onAgentConnect(AgentInfo info) {
        update(info.id, LogFileType.AGENT);
    }

    @Override
    public void onDaemonConnect(DaemonInfo info) throws Exception {
        // Log files belong to the agent's Server record, so the daemon id is first mapped to its
        // agent id.
        String agentId = AgentManager.getAgentId(info.id);
        update(agentId, LogFileType.DAEMON);
    }

    @Override
    public void onLogFileStart(String agentId, LogFileInfo info) {
        update(agentId, info);
    }

    @Override
    public void onLogFileFinish(String agentId, LogFileInfo info) {
        update(agentId, info);
    }

    /**
     * A null list turns logging off for the server, while an empty list still turns it on.
     * Failures are logged and swallowed so a connect event is not aborted.
     */
    public static void update(String agentId, LogFileType type) {
        try {
            List<LogFileInfo> files = ServerCommands.get(agentId).getLogFiles(type);
            boolean enableLogging = files != null;
            Server.setEnableLogging(agentId, enableLogging);
            if(enableLogging) {
                for(LogFileInfo info : files) {
                   update(agentId, info);
                }
            }
        } catch(TaskException e) {
            Logger.error("Could not update log files of '%s': %s", agentId, e.getMessage());
        } catch(Throwable t) {
            Logger.error(t, "Could not update log files of '%s':", agentId);
        }
    }

    /**
     * The id, server and type are set only when the record is new; later calls refresh just the
     * timestamps and the active flag. A null jvmStarted is stored as 0. Download state follows the
     * server's streamingLog flag after every save.
     */
    private static void update(String agentId, LogFileInfo info) {
        LogFile file = LogFile.findById(info.id);
        if(file == null) {
            file = new LogFile();
            file.id = info.id;
            file.server = Server.findById(agentId);
            file.type = info.type;
        }
        file.jvmStarted = info.jvmStarted == null ? 0 : info.jvmStarted;
        file.started = info.started;
        file.finished = info.finished;
        file.active = info.active;
        file.save();

        if(file.server.streamingLog) {
            file.startDownloading();
        } else {
           file.stopDownloading();
        }
    }

}
