/*
 * Unchecked exception for a failed remote call; it keeps the request URL and the status code, and
 * its message holds the reason.
 */
package com.talnolio.liverebel.common.remote;

public class RemoteError extends RuntimeException {

  private static final long serialVersionUID = 1L;
  private String url;
  private int status;

  public RemoteError(String url, int status, String reason) {
    super(reason);
    this.url = url;
    this.status = status;
  }

  public String getURL() {
    return url;
  }

  public int getStatus() {
    return status;
  }

}
