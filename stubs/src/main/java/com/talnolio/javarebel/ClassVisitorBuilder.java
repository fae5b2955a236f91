/*
 * Stand-in for the host Java agent's bytecode layer: puts the visitors of one transformation in
 * front of the given one (BytecodeTransformer).
 */
package com.talnolio.javarebel;

public interface ClassVisitorBuilder {

  ClassVisitorBase build(ClassVisitorBase next);
}
