package com.talnolio.liverebel.daemon.impl.process.pid;

import com.talnolio.liverebel.daemon.impl.process.ProcessCommand;

/**
 * Encapsulates the logic of obtaining PID of a process.
 * 
 * 
 */
public interface PidFinder {

  /**
   * Attempts to find the process PID.
   * 
   * @param command
   *          the command that was used to start the process
   * @param process
   *          the process object
   * @return the process PID or <code>null</code>
   * @throws Exception
   *           whatever happens when attempting to find the PID
   */
  String findPID(ProcessCommand command, Process process) throws Exception;
}
