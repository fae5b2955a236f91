package com.talnolio.javarebel;

import com.talnolio.liverebel.common.remote.IRemoteSession;
import com.talnolio.liverebel.common.remote.RemotePushing;

/**
 * Events for the Command Center's ComSatStation: onServerUpdate, onApplicationStart,
 * onApplicationUpdate, onLogFileStart and onLogFileFinish.
 */
public class AgentRemotePushing extends RemotePushing {

  private static volatile AgentRemotePushing instance;

  public AgentRemotePushing(IRemoteSession session) {
    super(session);
    instance = this;
  }

  /**
   * Dropped without a Command Center, or while it is not connected.
   */
  public static void fire(String event, Object info) {
    AgentRemotePushing pushing = instance;
    if (pushing != null) {
      pushing.execute(event, info);
    }
  }
}
