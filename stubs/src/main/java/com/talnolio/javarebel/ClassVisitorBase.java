/*
 * Stand-in for the host Java agent's bytecode layer: a class visitor (ASM's ClassVisitor).
 */
package com.talnolio.javarebel;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public abstract class ClassVisitorBase extends ClassVisitor {

  protected ClassVisitorBase(ClassVisitor next) {
    super(Opcodes.ASM9, next);
  }
}
