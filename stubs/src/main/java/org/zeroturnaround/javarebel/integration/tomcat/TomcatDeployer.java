/*
 * Stand-in for the host Java agent's Tomcat integration as far as deploying goes: once Tomcat's
 * server has started (ServerStartCBP), its deploy folder <catalina.base>/webapps gets this
 * ServerDeployer and each application folder there is registered. Deploying copies the archive
 * into the folder, where Tomcat's automatic deployment takes it up; undeploying deletes it there.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.javarebel.ApplicationDeployer;
import org.zeroturnaround.javarebel.ApplicationIntegrationFactory;
import org.zeroturnaround.javarebel.HostIntegrationFactory;
import org.zeroturnaround.javarebel.ServerDeployer;
import org.zeroturnaround.javarebel.integration.util.DeployDirUtil;
import org.zeroturnaround.javarebel.integration.util.FileUtil;

public class TomcatDeployer implements ServerDeployer {

  private final File appBase;

  public TomcatDeployer(File appBase) {
    this.appBase = appBase;
  }

  public static void register() {
    File appBase = new File(System.getProperty("catalina.base"), "webapps");
    TomcatDeployer deployer = new TomcatDeployer(appBase);
    DeployDirUtil.register(appBase);
    HostIntegrationFactory.getInstance().registerHost(appBase, deployer);
    File[] apps = appBase.listFiles();
    for (int i = 0; apps != null && i < apps.length; i++) {
      if (apps[i].isDirectory()) {
        deployer.registerApplication(apps[i]);
      }
    }
  }

  public boolean isDeploySupported() {
    return true;
  }

  /**
   * Path "" is the root application; Tomcat's file name for the path a/b is a#b.
   */
  public void deploy(String path, File archive) throws IOException {
    String name = path.replaceAll("^/+", "").replace('/', '#');
    if (name.length() == 0) {
      name = "ROOT";
    }
    // copied under a name Tomcat does not deploy, so it never sees half an archive
    File copy = new File(appBase, name + ".war.new");
    FileUtil.copyFile(archive, copy);
    File war = new File(appBase, name + ".war");
    if (!copy.renameTo(war)) {
      throw new IOException("Could not deploy " + war);
    }
    registerApplication(new File(appBase, name));
  }

  /**
   * The folder Tomcat unpacks the application into; it is there once Tomcat has deployed it.
   */
  private void registerApplication(final File dir) {
    ApplicationIntegrationFactory.getInstance().registerApplication(dir);
    ApplicationIntegrationFactory.getInstance().registerDeployer(dir, new ApplicationDeployer() {
      public boolean isUndeploySupported() {
        return true;
      }

      public void undeploy() {
        File war = new File(dir.getPath() + ".war");
        DeployDirUtil.delete(war.exists() ? war : dir);
      }
    });
  }
}
