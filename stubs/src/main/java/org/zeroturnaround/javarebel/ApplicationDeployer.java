/*
 * Stand-in for the host Java agent's SDK: undeploys one deployed application
 * (ApplicationIntegration.registerDeployer).
 */
package org.zeroturnaround.javarebel;

public interface ApplicationDeployer {

  boolean isUndeploySupported();

  void undeploy() throws Throwable;
}
