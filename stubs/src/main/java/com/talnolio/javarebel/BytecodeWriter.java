/*
 * Stand-in for the host Java agent's bytecode layer: writes a class (ASM's ClassWriter), keeping
 * the constant pool of the class it was read from.
 */
package com.talnolio.javarebel;

import org.objectweb.asm.ClassWriter;

public class BytecodeWriter {

  final ClassWriter writer;

  /** flags: BytecodeConstants.COMPUTE_MAXS or 0. */
  public BytecodeWriter(BytecodeReader reader, int flags) {
    writer = new ClassWriter(reader.reader, flags);
  }

  public byte[] toByteArray() {
    return writer.toByteArray();
  }
}
