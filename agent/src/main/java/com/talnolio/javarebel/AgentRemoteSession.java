package com.talnolio.javarebel;

import com.talnolio.liverebel.common.remote.BaseRemoteSession;
import com.talnolio.liverebel.common.remote.BetterRemote;
import com.talnolio.liverebel.common.remote.RemotePushing;
import com.talnolio.liverebel.common.remote.commands.Worker;

import java.util.Map;

/**
 * The agent's connection to the Command Center: POST /commandcenter/init with the agent's info,
 * then long-polling for the commands of ActivationCommands, AgentCommands, ApplicationCommands
 * and LogFileCommands, under the agent's id (rebel.jvm_id).
 */
public class AgentRemoteSession extends BaseRemoteSession {

  public static final Worker WORKER = new Worker(new Class[] {ActivationCommands.class, AgentCommands.class,
      ApplicationCommands.class, LogFileCommands.class}, new String[] {"getLogFiles", "downloadLogFile"});

  private boolean logFileReported;

  public AgentRemoteSession() {
    this(newRemote());
  }

  public AgentRemoteSession(BetterRemote remote) {
    super(AgentInfo.getId(), remote);
  }

  protected Worker createWorker() {
    return WORKER;
  }

  protected RemotePushing createRemotePushing() {
    return new AgentRemotePushing(this);
  }

  protected String getInitUri() {
    return "/commandcenter/init";
  }

  protected Map getInitParams() {
    return AgentInfo.getInfo();
  }

  /**
   * After the first init of this JVM the center hears of the log file that it started, and of the
   * one the previous start finished.
   */
  protected void onInitSuccess() {
    super.onInitSuccess();
    if (logFileReported || !LoggingConfig.isEnabled()) return;
    logFileReported = true;
    AgentRemotePushing.fire("onLogFileStart", LogFileInfos.getInfo(LoggingConfig.getLogFile()));
    LogFile previous = LogManager.getInstance() == null ? null : LogManager.getInstance().getPreviousLogFile();
    if (previous != null) {
      AgentRemotePushing.fire("onLogFileFinish", LogFileInfos.getInfo(previous));
    }
  }
}
