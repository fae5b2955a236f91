/*
 * Stand-in for the host Java agent's own server-start processor, which IntegrationPlugin registers
 * for the server class of Tomcat (org.apache.catalina.core.StandardServer) and of Jetty
 * (org.eclipse.jetty.server.Server): once the server's start method (startInternal, doStart or
 * start, the first one the class declares) returns, the server is reported running; Tomcat's deploy
 * folder gets its deployer (TomcatDeployer) just before.
 */
package org.zeroturnaround.javarebel.integration;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.tomcat.TomcatDeployer;

public class ServerStartCBP extends JavassistClassBytecodeProcessor {

  private static final String[] START_METHODS = {"startInternal", "doStart", "start"};

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    for (int i = 0; i < START_METHODS.length; i++) {
      try {
        // Tomcat's deploy folder gets its deployer first
        ctClass.getDeclaredMethod(START_METHODS[i]).insertAfter(
            (ctClass.getName().equals("org.apache.catalina.core.StandardServer") ? TomcatDeployer.class.getName() + ".register();" : "")
            + "org.zeroturnaround.javarebel.ServerIntegrationFactory.getInstance().fireServerRunning();");
        return;
      } catch (NotFoundException e) {
        // try the next name
      }
    }
    throw new NotFoundException("No start method in " + ctClass.getName());
  }
}
