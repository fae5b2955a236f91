/*
 * Stand-in for the host Java agent's bytecode layer (over ASM): the flags its reader and writer take.
 */
package com.talnolio.javarebel;

public interface BytecodeConstants {

  /** BytecodeWriter: compute the maximum stack and locals. */
  int COMPUTE_MAXS = 1;

  /** BytecodeReader.accept: leave out the stack map frames. */
  int SKIP_FRAMES = 4;
}
