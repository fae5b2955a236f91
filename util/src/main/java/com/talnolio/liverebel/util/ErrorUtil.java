package com.talnolio.liverebel.util;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for error output.   
 */
class ErrorUtil {

  private static final Logger log = LoggerFactory.getLogger(ErrorUtil.class);

  /**
   * Rethrows exception while logging it with debug level.
   * 
   * @param e
   *          exception to rethrow
   * @return maximal specific exception possible
   */
  public static RuntimeException logAndRethrow(Throwable e) {
    // The message is empty because the stack trace carries the detail.
    log.debug("", e);
    return rethrow(e);
  }

  /**
   * Rethrows exception.
   * 
   * @param e
   *          exception to rethrow
   * @return maximal specific exception possible
   */
  public static RuntimeException rethrow(Throwable e) {
    // Never returns normally, so callers can write "throw rethrow(e)". Errors and runtime
    // exceptions pass through as is. An InvocationTargetException is unwrapped recursively. Other
    // checked exceptions get a RuntimeException wrapper.
    if (e instanceof Error) {
      throw (Error) e;
    }
    if (e instanceof RuntimeException) {
      throw (RuntimeException) e;
    }
    if (e instanceof InvocationTargetException) {
      rethrow(((InvocationTargetException) e).getTargetException());
    }
    throw new RuntimeException(e);
  }
}
