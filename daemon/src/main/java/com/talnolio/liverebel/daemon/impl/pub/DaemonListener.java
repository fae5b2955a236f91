/*
 * Four no-argument notification callbacks, implemented here by a no-op listener and a remote
 * pusher.
 */
package com.talnolio.liverebel.daemon.impl.pub;

public interface DaemonListener {
  public void onDaemonUpdate();
  public void allSessionsAreRouted();
  public void noSessionsAreRouted();
  public void blockRequestsComplete();
}
