package org.zeroturnaround.javarebel.integration.jbossdeploy;

import java.io.File;

import org.zeroturnaround.javarebel.ApplicationIntegrationFactory;
import org.zeroturnaround.javarebel.HostIntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ServerDeployer;
import org.zeroturnaround.javarebel.integration.util.DeployUtil;
import org.zeroturnaround.javarebel.integration.util.FileUtil;

/**
 * Deployer for JBoss 7 servers: the archive is copied into the folder that the server's
 * deployment scanner watches, and the scanner deploys it.
 */
public class JBoss7ServerDeployer implements ServerDeployer {

  private static final Logger log = LoggerFactory.getInstance();
  private final File deployDir;

  private JBoss7ServerDeployer(File deployDir) {
    this.deployDir = deployDir;
  }

  /**
   * Registers a deployer for the scanner (target) that watches deployDir.
   */
  public static void create(Object target, File deployDir) {
    log.log("New JBoss7ServerDeployer " + target + " for " + deployDir);
    HostIntegrationFactory.getInstance().registerHost(target, new JBoss7ServerDeployer(deployDir));
  }

  public boolean isDeploySupported() {
    return true;
  }

  public void deploy(String ctxName, File file) throws Throwable {
    log.log("Deploying " + file);
    if ("".equals(ctxName) || "/".equals(ctxName)) ctxName = "ROOT";

    File deploymentFile = DeployUtil.getDeploymentFile(file, deployDir, ctxName);
    DeployUtil.markDeployment(deploymentFile);
    FileUtil.copyFile(file, deploymentFile);
    ApplicationIntegrationFactory.getInstance().registerDeployer(deploymentFile,
        new JBoss7ApplicationDeployer(deploymentFile));
    log.log("Deployed " + file);
  }
}
