/*
 * Rewrites the processed class's buildModel method so every URLClassLoader it constructs is handed
 * to ConfigurationFactory's addExcludeManagedFilter right after creation; a class without
 * buildModel is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WsgenToolCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    try {
      CtMethod bm = ctClass.getDeclaredMethod("buildModel");
      bm.instrument(new ExprEditor() {
        public void edit(NewExpr e) throws CannotCompileException {
          // Matches only expressions that construct exactly java.net.URLClassLoader; constructions
          // of subclasses carry their own class name and are left alone.
          if ("java.net.URLClassLoader".equals(e.getClassName())) {
            // $proceed($$) runs the original constructor with the same arguments and $_ holds the
            // new loader, so buildModel still receives the loader it built.
            e.replace("{" +
                      "  $_ = $proceed($$);" +
                      "  ConfigurationFactory.getInstance().addExcludeManagedFilter($_);" +
                      "}");
          }
        }
      });
    } catch (NotFoundException nfe) {
      // no buildModel method, nothing to instrument
    }
  }
}
