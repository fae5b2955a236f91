/*
 * Stand-in for the host Java agent's bytecode layer: a method visitor over another one, which
 * subclasses reach as "delegate" to add instructions.
 */
package com.talnolio.javarebel;

public class MethodAdapterBase extends MethodVisitorBase {

  protected final MethodVisitorBase delegate;

  public MethodAdapterBase(MethodVisitorBase delegate) {
    super(delegate);
    this.delegate = delegate;
  }
}
