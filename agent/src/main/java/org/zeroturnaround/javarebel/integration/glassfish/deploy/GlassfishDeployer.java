package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import java.io.File;

/**
 * Deploys to and undeploys from GlassFish through its admin commands. CommandRunnerCBP makes the
 * server's command runner implement it; VirtualServerCBP's deploy hands on to it.
 */
public interface GlassfishDeployer {

  void deploy(String host, String path, File file);

  void undeploy(String appName);
}
