/*
 * Thrown by Task when a required field is absent from the command JSON.
 */
package com.talnolio.liverebel.common.remote.commands;

public class InvalidTaskException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public InvalidTaskException(String message) {
    super(message);
  }
}
