/*
 * A class adapter that wraps the method visitor of each public static main(String[]) method in a
 * MainMethodInjector and passes all other methods through. visit must run before visitMethod,
 * because it stores the slash-separated class name that the injector reads.
 */
package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.BytecodeConstants;
import com.talnolio.javarebel.ClassAdapterBase;
import com.talnolio.javarebel.ClassVisitorBase;
import com.talnolio.javarebel.MethodVisitorBase;

import java.lang.reflect.Modifier;

/**
 * Injects a call to RuntimeInstall.main into public static main methods.
 */
public class MainClassVisitor extends ClassAdapterBase implements BytecodeConstants {

  public MainClassVisitor(ClassVisitorBase cv) {
    super(cv);
  }

  String className;

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);
    this.className = name;
  }

  @Override
  public MethodVisitorBase visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitorBase mv = super.visitMethod(access, name, desc, signature, exceptions);
    // Other forms, such as main(String), an instance main or a private static main, are left
    // untouched.
    if (name.equals("main") && desc.equals("([Ljava/lang/String;)V") && Modifier.isStatic(access) && Modifier.isPublic(access)) {
      mv = new MainMethodInjector(this, mv);
    }
    return mv;
  }

}
