package org.zeroturnaround.javarebel.integration.jbossdeploy;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.zeroturnaround.javarebel.ApplicationDeployer;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.DeployDirUtil;

/**
 * Undeploys one deployment of a JBoss 7 server through the deployment scanner's __undeploy (added
 * by FileSystemDeploymentServiceCBP), then removes its file so that the scanner does not deploy it
 * again.
 */
public class JBoss7ApplicationDeployer implements ApplicationDeployer {

  private static final Logger log = LoggerFactory.getInstance();

  /** The deployment scanner; the most recently constructed one. */
  private static volatile Object target;

  private final File file;

  public JBoss7ApplicationDeployer(File file) {
    this.file = file;
  }

  public static void setTarget(Object scanner) {
    target = scanner;
  }

  public boolean isUndeploySupported() {
    return target != null;
  }

  public void undeploy() throws Throwable {
    log.log("Undeploying " + file);
    try {
      target.getClass().getMethod("__undeploy", new Class[] {String.class}).invoke(target, new Object[] {file.getName()});
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    DeployDirUtil.delete(file);
    log.log("Undeployed " + file);
  }
}
