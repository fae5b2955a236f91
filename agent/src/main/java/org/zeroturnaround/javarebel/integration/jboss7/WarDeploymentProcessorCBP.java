/*
 * Passes the processed class's processDeployment method through a Javassist ExprEditor that
 * overrides no edit methods, so instrument visits its expressions and leaves each of them as it
 * is.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WarDeploymentProcessorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("processDeployment").instrument(new ExprEditor() {
    });
  }
}
