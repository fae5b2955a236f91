/*
 * Stand-in for the host Java agent's error for a class that must not load untransformed.
 */
package com.talnolio.javarebel;

public class TransformFailure extends RuntimeException {

  public TransformFailure(Throwable cause) {
    super(cause);
  }
}
