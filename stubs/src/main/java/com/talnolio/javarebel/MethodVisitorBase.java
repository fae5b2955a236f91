/*
 * Stand-in for the host Java agent's bytecode layer: a method visitor (ASM's MethodVisitor) that
 * hands every event on to the next one.
 */
package com.talnolio.javarebel;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class MethodVisitorBase extends MethodVisitor {

  public MethodVisitorBase(MethodVisitor next) {
    super(Opcodes.ASM9, next);
  }
}
