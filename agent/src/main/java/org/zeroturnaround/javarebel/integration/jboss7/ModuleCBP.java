/*
 * Makes the processed class's pathOfClass and pathOf methods return "org/zeroturnaround/javarebel"
 * for any name under the four listed prefixes, before their original bodies run. Other names fall
 * through to the original code.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ModuleCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // pathOfClass receives a dotted class name, so it is turned into slash form before the prefix
    // test. For example, "org.zeroturnaround.jrebel.Foo" becomes "org/zeroturnaround/jrebel/Foo",
    // matches a prefix and yields the common path.
    ctClass.getDeclaredMethod("pathOfClass").insertBefore(
      "{" +
        "  String s = $1.replace('.', '/');" +
        "  if (s.startsWith(\"com/talnolio/javarebel\") || s.startsWith(\"org/zeroturnaround/javarebel\")" +
        "       || s.startsWith(\"com/talnolio/jrebel\") || s.startsWith(\"org/zeroturnaround/jrebel\")) {" +
        "    return \"org/zeroturnaround/javarebel\";" +
        "  }" +
        "}");

    // pathOf already receives a slash-separated path, so it is tested as is.
    ctClass.getDeclaredMethod("pathOf").insertBefore(
      "{" +
        "  String s = $1;" +
        "  if (s.startsWith(\"com/talnolio/javarebel\") || s.startsWith(\"org/zeroturnaround/javarebel\")" +
        "       || s.startsWith(\"com/talnolio/jrebel\") || s.startsWith(\"org/zeroturnaround/jrebel\")) {" +
        "    return \"org/zeroturnaround/javarebel\";" +
        "  }" +
        "}");
  }
}
