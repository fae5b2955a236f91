/*
 * Once at start and then every five minutes, logs three debug lines of counts read from static
 * registries: agents and how many are polling, tasks, archive work in each stage, and log file
 * downloads and streams. Each count is read at log time, so the lines are snapshots and the counts
 * can change between one call and the next.
 */
package jobs;

import bus.task.AgentManager;
import bus.task.TaskManager;
import bus.task.WaitForTask;

import java.util.Collection;

import jobs.archive.ArchiveActivator;
import jobs.archive.ArchiveDownloader;
import jobs.archive.ArchiveRedeployer;
import jobs.archive.ArchiveScanner;
import jobs.archive.ArchiveUploader;

import play.Logger;
import play.jobs.Every;
import play.jobs.Job;
import play.jobs.OnApplicationStart;

/**
 * Job for logging job status statistics.
 * <p/>
 * Runs every 5 minutes
 */
@OnApplicationStart
@Every("5min")
public class JobStatusLogger extends Job {

  @Override
  public void doJob() throws Exception {
    Collection<WaitForTask> agents = AgentManager.getAgents();
    Logger.debug("Remoting: Agents: %d Polling: %d Tasks: %d",
        agents.size(),
        countPolling(agents),
        TaskManager.getTasks().size()
    );
    Logger.debug("Archives: Downloading: %d Scanning: %d Uploading: %d Updating: %d Redeploying: %d",
        ArchiveDownloader.getVersionsBeingDownloaded().size(),
        ArchiveScanner.getTasks().size(),
        ArchiveUploader.getTasks().size(),
        ArchiveActivator.getTasks().size(),
        ArchiveRedeployer.count()
    );
    Logger.debug("LogFiles: Downloading: %d Streaming: %d",
        LogFileDownloader.count(),
        LogFileStreamer.count()
    );
  }

  /**
   * Counts agents whose isPolling is true; an empty collection gives zero.
   */
  private static int countPolling(Collection<WaitForTask> agents) {
    int polling = 0;
    for (WaitForTask agent : agents) {
      if (agent.isPolling()) {
        polling++;
      }
    }
    return polling;
  }

}
