/*
 * Ignores every DaemonListener notification; each of the four methods has an empty body.
 */
package com.talnolio.liverebel.daemon.impl.pub;

public class NopDaemonListener implements DaemonListener {
  public void onDaemonUpdate() {}
  public void allSessionsAreRouted() {}
  public void noSessionsAreRouted() {}
  public void blockRequestsComplete() {}
}
