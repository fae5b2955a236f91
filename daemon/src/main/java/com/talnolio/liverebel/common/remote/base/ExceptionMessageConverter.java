/*
 * Encodes exceptions as plain-text responses and decodes them back. makeResponse produces
 * "ERRORMSG: message", or "ERROR: class: message" followed by the stack trace. checkResult reads
 * the first line, returns normal text unchanged and throws RemoteException for either error form.
 * makeOriginalExceptionIfPossible then tries to create an instance of the named class locally.
 */
package com.talnolio.liverebel.common.remote.base;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;

public class ExceptionMessageConverter {
  public static final String ERROR_PREFIX = "ERROR: ";
  public static final String ERRORMSG_PREFIX = "ERRORMSG: ";
  public static final String EXCEPTION_CLASS_AND_MESSAGE_SEPARATOR = ": ";
  
  public static String makeResponse(String message) {
    return ERRORMSG_PREFIX+message;
  }
  
  public static String makeResponse(Throwable e) {
    StringWriter w = new StringWriter(1024);
    e = unwrap(e);
    w.write(ERROR_PREFIX);
    w.write(e.getClass().getName());
    if (e.getMessage() != null) {
      w.write(EXCEPTION_CLASS_AND_MESSAGE_SEPARATOR);
      w.write(e.getMessage());
    }
    w.write("\n");
    e.printStackTrace(new PrintWriter(w));
    return w.getBuffer().toString().trim();
  }
  
  private static Throwable unwrap(Throwable e) {
    if (e == null) {
      return null;
    }
    Throwable cause = e.getCause(); 
    // Unwraps only an exact RuntimeException, not a subclass, that has no message or whose message
    // equals cause.toString(). Unwrapping recurses down the cause chain, and a null cause keeps e.
    if (e.getClass() == RuntimeException.class
        && (e.getMessage() == null || (cause != null && (e.getMessage().equals(cause.toString()))))) {
      Throwable unwrapped = unwrap(cause);
      if (unwrapped != null) {
        return unwrapped;
      }
    }
    return e;
  }
  
  public static String checkResult(String result) {
    if (result == null) {
      throw new IllegalArgumentException("received null response!");
    }

    BufferedReader r = new BufferedReader(new StringReader(result));
    String line;
    try {
      line = r.readLine();
    }
    catch (IOException e) {
      throw new RuntimeException("should never happen", e);
    }
    
    // An empty string has no first line and is returned as it is.
    if (line == null) {
      return result;
    }

    String remoteExceptionClassName = null;
    String remoteMessage = null; 
    String remoteStackTrace = null;
    
    if (line.startsWith(ERRORMSG_PREFIX)) {
      remoteMessage = line.substring(ERRORMSG_PREFIX.length());
    }
    else if (line.startsWith(ERROR_PREFIX)) {
      String message = null;
      if (line.length() > ERROR_PREFIX.length()){
        message = line.substring(ERROR_PREFIX.length());
      }
      if (message != null && message.length() > 0) {
        // Example: "ERROR: java.io.IOException: disk full" gives class "java.io.IOException" and
        // message "disk full". Without ": ", the whole rest of the line is taken as the class name
        // and no message is set.
        int colonPos = message.indexOf(EXCEPTION_CLASS_AND_MESSAGE_SEPARATOR);
        if (colonPos == -1) {
          colonPos = message.length();
        }
        remoteExceptionClassName = message.substring(0, colonPos);
        if (message.length() > colonPos) {
          remoteMessage = message.substring(colonPos+EXCEPTION_CLASS_AND_MESSAGE_SEPARATOR.length());
        }
      }
      if (line.length() < result.length()) {
        remoteStackTrace = result.substring(line.length()).trim();
        if (remoteStackTrace.length() == 0) {
          remoteStackTrace = null;
        }
      }
    }
    
    // A bare "ERROR: " line with no trace throws nothing and returns the text unchanged.
    if (remoteExceptionClassName != null || remoteStackTrace != null) {
      throw new RemoteException(remoteExceptionClassName, remoteMessage, remoteStackTrace);
    }
    else if (remoteMessage != null) {
      throw new RemoteException(remoteMessage);
    }
    else {
      return result;
    }
  }
  
  public static Exception makeOriginalExceptionIfPossible(RemoteException rde) {
    String remoteExceptionClassName = rde.getRemoteExceptionClassName();
    String remoteMessage = rde.getRemoteMessage();
    if (remoteExceptionClassName == null) {
      return null;
    }
    try {
      // The class is loaded without being initialised. A missing class, a class that is not an
      // Exception, or one lacking a public (String) or no-argument constructor gives null.
      Class clazz = Class.forName(remoteExceptionClassName, false, ExceptionMessageConverter.class.getClassLoader());
      if (!Exception.class.isAssignableFrom(clazz)) {
        return null;
      }
      Constructor constr;
      Object[] args;
      if (remoteMessage != null) {
        constr = clazz.getConstructor(new Class[]{String.class});
        args = new Object[]{remoteMessage};
      }
      else {
        constr = clazz.getConstructor(new Class[]{});
        args = new Object[]{};
      }
      if (constr == null) {
        return null;
      }
      else {
        return (Exception)constr.newInstance(args);
      }
    }
    catch(Throwable e) {
      return null;
    }
  }
}
