/*
 * Unchecked exception with no state of its own beyond a fixed serialization id.
 */
package com.talnolio.javarebel;

public class LiveRebelRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

}
