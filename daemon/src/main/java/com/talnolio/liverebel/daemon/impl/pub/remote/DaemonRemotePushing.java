/*
 * Forwards each DaemonListener notification to the remote side through RemotePushing.execute, and
 * attaches the current non-init info map to daemon updates. The constructor registers this object
 * as the process handler's state listener, so the DaemonInfo must already hold its ProcessHandler.
 */
package com.talnolio.liverebel.daemon.impl.pub.remote;

import com.talnolio.liverebel.common.remote.IRemoteSession;
import com.talnolio.liverebel.common.remote.RemotePushing;
import com.talnolio.liverebel.daemon.impl.pub.DaemonListener;

public class DaemonRemotePushing extends RemotePushing implements DaemonListener {
  private final DaemonInfo daemonInfo;

  public DaemonRemotePushing(IRemoteSession session, DaemonInfo daemonInfo) {
    super(session);
    this.daemonInfo = daemonInfo;
    daemonInfo.getProcessHandler().setStateListener(this);
  }

  public void onDaemonUpdate() {
    execute("onDaemonUpdate", daemonInfo.getInfo(false));
  }

  public void allSessionsAreRouted() {
    execute("allSessionsAreRouted");
  }

  public void noSessionsAreRouted() {
    execute("noSessionsAreRouted");
  }

  public void blockRequestsComplete() {
    execute("blockRequestsComplete");
  }
}
