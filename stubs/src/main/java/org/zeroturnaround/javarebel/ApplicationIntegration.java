/*
 * Stand-in for the host Java agent's SDK: the server integrations register each deployed
 * application (its archive or folder) and, where they can undeploy it, its deployer.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApplicationIntegration {

  private final Map<File, ApplicationDeployer> applications = new LinkedHashMap<File, ApplicationDeployer>();

  public synchronized void registerApplication(File file) {
    if (!applications.containsKey(file)) {
      applications.put(file, null);
    }
    LoggerFactory.getInstance().log("Application registered: " + file);
  }

  /** The registered applications, in the order they came. */
  public synchronized File[] getApplications() {
    return applications.keySet().toArray(new File[0]);
  }

  /** null when no deployer is registered for the application. */
  public synchronized ApplicationDeployer getDeployer(File file) {
    return applications.get(file);
  }

  public synchronized void registerDeployer(File file, ApplicationDeployer deployer) {
    applications.put(file, deployer);
    LoggerFactory.getInstance().log("Application deployer registered: " + file);
  }
}
