/*
 * Stand-in for the host Java agent's bytecode layer: a class visitor that hands every event on to
 * the next one; its method visitors are MethodVisitorBase.
 */
package com.talnolio.javarebel;

import org.objectweb.asm.MethodVisitor;

public class ClassAdapterBase extends ClassVisitorBase {

  public ClassAdapterBase(ClassVisitorBase next) {
    super(next);
  }

  public MethodVisitorBase visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (mv == null || mv instanceof MethodVisitorBase) {
      return (MethodVisitorBase) mv;
    }
    return new MethodVisitorBase(mv);
  }
}
