/*
 * Callbacks around a process's start and stop; afterStop also gets whether the stop was requested
 * and the exit value.
 */
package com.talnolio.liverebel.daemon.impl.process;

/**
 * Handler to hook process events.
 */
public interface ProcessListener {

  public void beforeStart();

  public void afterStart();

  public void startFailed(Throwable error);

  public void beforeStop();

  public void afterStop(boolean order, int exitValue);

}
