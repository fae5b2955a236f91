/*
 * Stand-in for the host Java agent's SDK: deploys an archive to a server host
 * (HostIntegration.registerHost).
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface ServerDeployer {

  boolean isDeploySupported();

  void deploy(String path, File file) throws Throwable;
}
