/*
 * Stand-in for the host Java agent's SDK deploy helpers.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;

public class DeployUtil {

  /** Where an archive deployed under the context name goes: "/shop" and shop.war give deployDir/shop.war. */
  public static File getDeploymentFile(File file, File deployDir, String ctxName) {
    String name = ctxName;
    while (name.startsWith("/")) {
      name = name.substring(1);
    }
    int dot = file.getName().lastIndexOf('.');
    String extension = file.isFile() && dot > 0 ? file.getName().substring(dot) : "";
    return new File(deployDir, name.replace('/', '#') + extension);
  }

  /** Clears the place for a new deployment: an older copy there is removed first. */
  public static void markDeployment(File deploymentFile) {
    if (deploymentFile.exists()) {
      DeployDirUtil.delete(deploymentFile);
    }
  }
}
