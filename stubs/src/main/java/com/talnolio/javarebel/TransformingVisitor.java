/*
 * Stand-in for the host Java agent's bytecode layer: the last visitor of a transformation, which
 * writes the class; with trace on, the class written is logged.
 */
package com.talnolio.javarebel;

public class TransformingVisitor extends ClassVisitorBase {

  private final boolean trace;

  public TransformingVisitor(BytecodeWriter writer, boolean trace) {
    super(writer.writer);
    this.trace = trace;
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    if (trace) {
      Log.log("Transforming " + name);
    }
    super.visit(version, access, name, signature, superName, interfaces);
  }
}
