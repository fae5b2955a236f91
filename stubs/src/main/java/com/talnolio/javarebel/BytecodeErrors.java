/*
 * Stand-in for the host Java agent's bytecode layer: reports a failed transformation.
 */
package com.talnolio.javarebel;

public class BytecodeErrors {

  public static RuntimeException logAndRethrow(Throwable t) {
    return RebelUtil.logAndRethrow(t);
  }
}
