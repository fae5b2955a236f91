/*
 * Stand-in for the host Java agent's SDK: a ClassBytecodeProcessor that edits the class with
 * javassist. The class pool sees the classes of the loader that loads the class, then the
 * system class path, then the host's own classes.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    ClassPool pool = new ClassPool(false);
    if (loader != null) {
      pool.appendClassPath(new LoaderClassPath(loader));
    }
    pool.appendSystemPath();
    pool.appendClassPath(new ClassClassPath(JavassistClassBytecodeProcessor.class));
    try {
      CtClass ctClass = pool.makeClass(new ByteArrayInputStream(bytecode));
      process(pool, loader, ctClass);
      return ctClass.toBytecode();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("Could not process " + className, e);
    }
  }

  public abstract void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception;
}
