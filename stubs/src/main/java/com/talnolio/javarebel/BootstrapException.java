/*
 * Stand-in for the host Java agent's error while writing the java4 bootstrap jar.
 */
package com.talnolio.javarebel;

public class BootstrapException extends RuntimeException {

  public BootstrapException(Throwable cause) {
    super(cause);
  }
}
