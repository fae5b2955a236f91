/*
 * Stand-in for the host Java agent's bytecode layer: reads a class (ASM's ClassReader).
 */
package com.talnolio.javarebel;

import org.objectweb.asm.ClassReader;

public class BytecodeReader {

  final ClassReader reader;

  public BytecodeReader(byte[] bytecode) {
    reader = new ClassReader(bytecode);
  }

  /** flags: BytecodeConstants.SKIP_FRAMES or 0. */
  public void accept(ClassVisitorBase visitor, int flags) {
    reader.accept(visitor, flags);
  }
}
