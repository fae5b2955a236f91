/*
 * Unchecked exception for HTTP 401 responses; RestConnection compares response statuses against
 * STATUS_CODE.
 */
package com.talnolio.liverebel.common.remote;

public class UnauthorizedException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  public static final int STATUS_CODE = 401;

  public UnauthorizedException(String message) {
    super(message);
  }
}
