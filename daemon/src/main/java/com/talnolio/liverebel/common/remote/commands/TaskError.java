package com.talnolio.liverebel.common.remote.commands;

/**
 * A task failure that Worker.sendFailure reports to the server with its own status code.
 */
public class TaskError extends RuntimeException {
  private static final long serialVersionUID = 1L;
  private final int code;

  public TaskError(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
