/*
 * Prepends a call to the start of an instrumented main method: it pushes the enclosing class as a
 * Class constant, loads the args array from local 0, and invokes RuntimeInstall.main(Class,
 * String[]). The original body then runs unchanged.
 */
package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.BytecodeUtil;
import com.talnolio.javarebel.MethodAdapterBase;
import com.talnolio.javarebel.MethodVisitorBase;
import com.talnolio.javarebel.TypeUtil;

class MainMethodInjector extends MethodAdapterBase {

  private final MainClassVisitor mainVisitor;

  public MainMethodInjector(MainClassVisitor mv, MethodVisitorBase methodVisitor) {
    super(methodVisitor);
    this.mainVisitor = mv;
  }

  public void visitCode() {
    super.visitCode();
    // The slash name recorded by the class visitor becomes the dotted form, so com/a/App becomes
    // com.a.App.
    BytecodeUtil.pushClassConstant(delegate, mainVisitor.className.replace('/', '.'));
    // ALOAD 0: the args array
    delegate.visitVarInsn(25, 0);
    // INVOKESTATIC RuntimeInstall.main(Class, String[])
    delegate.visitMethodInsn(184, TypeUtil.getInternalName(RuntimeInstall.class), "main", "(Ljava/lang/Class;[Ljava/lang/String;)V");
  }
}
