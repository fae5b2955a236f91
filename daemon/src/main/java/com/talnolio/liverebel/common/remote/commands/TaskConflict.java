/*
 * Failure a command throws to have Worker report the task with status 409.
 */
package com.talnolio.liverebel.common.remote.commands;

public class TaskConflict extends RuntimeException {
  private static final long serialVersionUID = 1L;
  public static final int STATUS = 409;
  
  public TaskConflict(String reason) {
    super(reason);
  }
}
