/*
 * Appends code to the end of the processed class's done method that fires the server-running event
 * through ServerIntegrationFactory; any Throwable from that call is caught and echoed as an error,
 * so it does not escape done.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BootstrapListenerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.getDeclaredMethod("done").insertAfter(
      "try { "
        + " ServerIntegrationFactory.getInstance().fireServerRunning();"
        + "} catch (Throwable t) { "
        + " LoggerFactory.getInstance().errorEcho(t);"
        + "}");

  }
}
