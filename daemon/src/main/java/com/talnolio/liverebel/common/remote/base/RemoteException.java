package com.talnolio.liverebel.common.remote.base;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Local stand-in for a failure that happened on the remote side. Carries the remote exception class name,
 * message and stack trace, and prints the remote stack trace after the local one.
 */

public class RemoteException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  
  private final String remoteExceptionClassName;
  private final String remoteMessage;
  private final String remoteStackTrace;

  /**
   * Message-only form has no class name and no remote trace. A printed trace still ends with the
   * "Caused by remote exception:" line.
   */
  public RemoteException(String message) {
    super(message);
    remoteExceptionClassName = null;
    remoteMessage = message;
    remoteStackTrace = null;
  }

  public RemoteException(String remoteExceptionClassName, String remoteMessage, String remoteStackTrace) {
    // For example, ("java.io.IOException", "disk full", trace) gives "java.io.IOException: disk
    // full". A null message gives the class name alone.
    super(remoteExceptionClassName + (remoteMessage != null ? (": " + remoteMessage) : ""));
    this.remoteExceptionClassName = remoteExceptionClassName;
    this.remoteMessage = remoteMessage;
    this.remoteStackTrace = remoteStackTrace;
  }

  /**
   * The remote trace follows the local one, so both appear in a single print.
   */
  public void printStackTrace(PrintWriter s) {
    super.printStackTrace(s);
    s.println("Caused by remote exception:");
    if (remoteStackTrace != null) {
      s.println(remoteStackTrace);
    }
  }

  public void printStackTrace(PrintStream s) {
    super.printStackTrace(s);
    s.println("Caused by remote exception:");
    if (remoteStackTrace != null) {
      s.println(remoteStackTrace);
    }
  }

  public String getRemoteStackTrace() {
    return remoteStackTrace;
  }

  public String getRemoteExceptionClassName() {
    return remoteExceptionClassName;
  }

  public String getRemoteMessage() {
    return remoteMessage;
  }
}
