/*
 * Undeploys one application by name from a JBoss deployer object. The constructor treats the name
 * as a URL, resolves it to a file, and registers itself with the application integration under
 * that file. undeploy drops the file's entry from the shared JBoss5ServerDeployer, invokes the
 * target's undeploy(String[]) with the single name, and then deletes the file.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import org.zeroturnaround.javarebel.ApplicationDeployer;
import org.zeroturnaround.javarebel.ApplicationIntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.DeployDirUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class JBoss5ApplicationDeployer implements ApplicationDeployer {

  private static final Logger log = LoggerFactory.getInstance();

  private final Object target;
  private final String name;
  private final File file;
  private final Method undeployMethod;

  public JBoss5ApplicationDeployer(Object target, String name) throws Exception {
    this.target = target;
    this.name = name;
    this.undeployMethod = target.getClass().getDeclaredMethod("undeploy", new Class[]{String[].class});

    URL url = new URL(name);
    file = ResourceUtils.getFile(url);
    ApplicationIntegrationFactory.getInstance().registerDeployer(file, this);
  }

  public boolean isUndeploySupported() {
    return true;
  }

  public void undeploy() throws Throwable {
    log.log("Undeploying "+file);

    // getInstance throws IllegalStateException if no JBoss5ServerDeployer has been constructed, so
    // undeploy depends on one existing.
    JBoss5ServerDeployer.getInstance().onUndeploy(file);
    try {
      this.undeployMethod.invoke(target, new Object[]{new String[]{name}});
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
    // Deletion runs only when the target's undeploy returns normally, because its exception is
    // rethrown above.
    DeployDirUtil.delete(file);

    log.log("Undeployed "+file);
  }
}
