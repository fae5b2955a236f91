/*
 * Stand-in for the host Java agent's java4 bootstrap processors: on a JVM without
 * java.lang.instrument the agent goes on the boot class path with a bootstrap jar (written by
 * java4.Install) that holds these classes, patched. java.lang.ClassLoader's defineClass hands every
 * class to RuntimeInstall.transform first and to RuntimeInstall.afterDefineClass after.
 */
package com.talnolio.javarebel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class BootstrapProcessors implements Opcodes {

  private static final String HOOKS = "com/talnolio/javarebel/java4/RuntimeInstall";
  private static final String DEFINE_CLASS = "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;";

  /** Class to patch -> its processor. */
  public static final Map processors = new LinkedHashMap();

  static {
    processors.put(ClassLoader.class, new ClassBytecodeProcessor() {
      public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
        ClassReader reader = new ClassReader(bytecode);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(ASM9, writer) {
          public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
            return "defineClass".equals(name) && DEFINE_CLASS.equals(desc) ? new DefineClassHook(mv) : mv;
          }
        }, 0);
        return writer.toByteArray();
      }
    });
  }

  /** b = transform(this, name, b, off, len); off = 0; len = b.length; ... afterDefineClass(result, this, name). */
  static class DefineClassHook extends MethodVisitor {

    DefineClassHook(MethodVisitor mv) {
      super(ASM9, mv);
    }

    public void visitCode() {
      super.visitCode();
      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 1);
      mv.visitVarInsn(ALOAD, 2);
      mv.visitVarInsn(ILOAD, 3);
      mv.visitVarInsn(ILOAD, 4);
      mv.visitMethodInsn(INVOKESTATIC, HOOKS, "transform", "(Ljava/lang/ClassLoader;Ljava/lang/String;[BII)[B", false);
      mv.visitVarInsn(ASTORE, 2);
      mv.visitInsn(ICONST_0);
      mv.visitVarInsn(ISTORE, 3);
      mv.visitVarInsn(ALOAD, 2);
      mv.visitInsn(ARRAYLENGTH);
      mv.visitVarInsn(ISTORE, 4);
    }

    public void visitInsn(int opcode) {
      if (opcode == ARETURN) {
        mv.visitInsn(DUP);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, HOOKS, "afterDefineClass", "(Ljava/lang/Class;Ljava/lang/ClassLoader;Ljava/lang/String;)V", false);
      }
      super.visitInsn(opcode);
    }
  }
}
