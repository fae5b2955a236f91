/*
 * Configures the base remote session for the daemon. Its id comes from DaemonInfo, commands go to
 * the shared DaemonWorker.INSTANCE, pushes go through a fresh DaemonRemotePushing, and
 * initialization sends the full info map to the initDaemon path.
 */
package com.talnolio.liverebel.daemon.impl.pub.remote;

import com.talnolio.liverebel.common.remote.BaseRemoteSession;
import com.talnolio.liverebel.common.remote.BetterRemote;
import com.talnolio.liverebel.common.remote.RemotePushing;
import com.talnolio.liverebel.common.remote.commands.Worker;

import java.util.Map;

public class DaemonRemoteSession extends BaseRemoteSession {
  private final DaemonInfo daemonInfo;

  public DaemonRemoteSession(DaemonInfo daemonInfo, BetterRemote remote) {
    // getId is called during construction, so DaemonInfo must have its JvmId set before this
    // session is created.
    super(daemonInfo.getId(), remote);
    this.daemonInfo = daemonInfo;
  }

  protected Worker createWorker() {
    return DaemonWorker.INSTANCE;
  }

  protected RemotePushing createRemotePushing() {
    return new DaemonRemotePushing(this, this.daemonInfo);
  }

  protected String getInitUri() {
    return "/commandcenter/initDaemon";
  }

  protected Map getInitParams() {
    return daemonInfo.getInfo(true);
  }

}
