/*
 * Rewrites each loaded class's bytes: a reader feeds the builder's visitor chain, which wraps a
 * TransformingVisitor writing into a writer built from the same reader, and the written bytes are
 * returned.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class BytecodeTransformer implements ClassBytecodeProcessor {

  private ClassVisitorBuilder builder;
  
  public BytecodeTransformer(ClassVisitorBuilder builder) {
    this.builder = builder;
  }

  public byte[] process(ClassLoader cl, String name, byte[] b) {
    try {
      BytecodeReader reader = new BytecodeReader(b);
      BytecodeWriter writer = new BytecodeWriter(reader, 1);
      reader.accept(builder.build(new TransformingVisitor(writer, false)), 4);
      return writer.toByteArray();
    } catch (Throwable e) {
      throw BytecodeErrors.logAndRethrow(e);
    }
  }
}
