/*
 * Stand-in for the host Java agent's bytecode layer: class bytes and common instruction sequences.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;

import org.objectweb.asm.Opcodes;

public class BytecodeUtil {

  /** The class file the class was loaded from. */
  public static byte[] getClassBytes(Class klass) throws IOException {
    InputStream in = klass.getResourceAsStream("/" + klass.getName().replace('.', '/') + ".class");
    if (in == null) {
      throw new IOException("No class file for " + klass.getName());
    }
    return SDKReloaderImpl.readAll(in);
  }

  /** Pushes the named class, as Class.forName(className) from the method's own class. */
  public static void pushClassConstant(MethodVisitorBase mv, String className) {
    mv.visitLdcInsn(className);
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;", false);
  }
}
