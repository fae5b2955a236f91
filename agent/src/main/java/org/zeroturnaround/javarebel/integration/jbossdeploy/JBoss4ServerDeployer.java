/*
 * Deploys a file into a JBoss deployment directory by copying it there and calling the target
 * object's deploy(URL) method reflectively. Registration with the host integration waits until a
 * default deployment directory is known. The constructor either uses a directory that is already
 * set or subscribes to DeployDirUtil, and onDefaultDirUpdate accepts only the first directory it
 * receives. deploy refuses to run before that point.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import org.zeroturnaround.javarebel.HostIntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ServerDeployer;
import org.zeroturnaround.javarebel.integration.util.DeployDirUtil;
import org.zeroturnaround.javarebel.integration.util.DeployDirUtil.DeployDirListener;
import org.zeroturnaround.javarebel.integration.util.DeployUtil;
import org.zeroturnaround.javarebel.integration.util.FileUtil;

/**
 * Simple deployer for JBoss4 servers.
 */
public class JBoss4ServerDeployer implements ServerDeployer, DeployDirListener {

  private static final Logger log = LoggerFactory.getInstance();
  protected final Object target;
  private final Method deployMethod;
  private File deployDir;

  public JBoss4ServerDeployer(Object target) throws Exception {
    LoggerFactory.getInstance().log("New JBossServerDeployer "+target);
    this.target = target;
    // getDeclaredMethod finds only a deploy(URL) declared on the target's own class, not an
    // inherited one. The constructor throws when it is absent.
    this.deployMethod = target.getClass().getDeclaredMethod("deploy", new Class[] {URL.class});
    File file = DeployDirUtil.getDefaultDir();
    if (file == null) {
      DeployDirUtil.addListener(this);
    } else {
      onDefaultDirUpdate(file);
    }
  }

  public void onDefaultDirUpdate(File dir) {
    // Later directory updates are ignored, so the deployer is registered with the host at most
    // once and keeps its first directory.
    if (deployDir == null) {
      deployDir = dir;
      HostIntegrationFactory.getInstance().registerHost(target, this);
    }
  }

  public boolean isDeploySupported() {
    return true;
  }

  public String rename(String ctxName) {
    return null;
  }

  public void deploy(String ctxName, File file) throws Throwable {
    log.log("Deploying "+file);

    if (deployDir == null) {
      throw new IllegalStateException("Default directory not set.");
    }

    // Both the empty and the "/" context names mean the root application, which is deployed under
    // the name "ROOT".
    if ("".equals(ctxName) || "/".equals(ctxName)) ctxName = "ROOT";

    File deploymentFile = DeployUtil.getDeploymentFile(file, deployDir, ctxName);
    DeployUtil.markDeployment(deploymentFile);
    FileUtil.copyFile(file, deploymentFile);

    deploy(deploymentFile.toURI().toURL());
    log.log("Deployed "+file);
  }

  private void deploy(URL url) throws Throwable {
    log.log("Deploying "+url);
    try {
      this.deployMethod.invoke(target, new Object[] { url });
    } catch (InvocationTargetException e) {
      // Unwrapping rethrows the deploy method's own exception rather than the reflection wrapper.
      throw e.getTargetException();
    }
  }
}
