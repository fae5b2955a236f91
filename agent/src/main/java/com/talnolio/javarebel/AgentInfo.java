package com.talnolio.javarebel;

import com.talnolio.liverebel.common.util.AgentFileUtil;
import com.talnolio.liverebel.common.util.PropertyManager;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.HostIntegrationFactory;
import org.zeroturnaround.javarebel.ServerDeployer;

/**
 * The agent in this JVM: whether it runs under a daemon, the address it binds handed-over server
 * sockets on, and what the Command Center is told about it.
 */
public class AgentInfo {

  public static final String DAEMON_URL = "liverebel.daemon.url";

  private static final String VERSION = AgentInfo.class.getPackage().getSpecificationVersion() != null
      ? AgentInfo.class.getPackage().getSpecificationVersion() : getVersionOnDisk();

  private static volatile String serverName;
  private static volatile String serverVersion;

  /**
   * True when a daemon started this JVM; only then are server sockets handed over.
   */
  public static boolean isEnabled() {
    return getDaemonUrl() != null;
  }

  public static String getDaemonUrl() {
    return System.getProperty(DAEMON_URL);
  }

  /**
   * The daemon runs on this machine, so handed-over sockets are bound on the loopback address.
   */
  public static InetAddress getAgentAddress() {
    return InetAddress.getLoopbackAddress();
  }

  public static String getProductName() {
    return ProductInfo.getProductName();
  }

  /**
   * Without rebel.log.file the agent keeps a log file of its own for each start (LogManager).
   */
  public static boolean usesLogManager() {
    return System.getProperty(LogFileProvider.LOG_FILE) == null;
  }

  public static String getId() {
    return PropertyManager.getProperty("rebel.jvm_id");
  }

  /**
   * The agent's version as it started. The boot class path that the agent loads from gives its
   * packages no versions, so it is then the agent jar's, read at start.
   */
  public static String getVersion() {
    return VERSION;
  }

  public static long getJvmStarted() {
    return ManagementFactory.getRuntimeMXBean().getStartTime();
  }

  public static void setServer(String name, String version) {
    serverName = name;
    serverVersion = version;
  }

  public static String getServerName() {
    return serverName;
  }

  public static String getServerVersion() {
    return serverVersion;
  }

  /**
   * The agent as the Command Center reads it (init and onServerUpdate).
   */
  public static Map getInfo() {
    Map result = new HashMap();
    result.put("id", getId());
    result.put("version", getVersion());
    result.put("name", serverName);
    result.put("jvmStarted", new Long(getJvmStarted()));
    result.put("versionOnDisk", getVersionOnDisk());
    ServerDeployer deployer = HostIntegrationFactory.getInstance().getServerDeployer();
    result.put("deploySupported", Boolean.valueOf(deployer != null && deployer.isDeploySupported()));
    return result;
  }

  /**
   * The version of lib/lr-agent.jar in the agent home, which differs from the running one after
   * updateAgent until the server restarts. Null when the jar or its version is missing.
   */
  static String getVersionOnDisk() {
    File jar = AgentFileUtil.getAgentjar();
    if (!jar.isFile()) return null;
    try {
      JarFile jarFile = new JarFile(jar);
      try {
        return jarFile.getManifest() == null ? null : jarFile.getManifest().getMainAttributes().getValue("Specification-Version");
      } finally {
        jarFile.close();
      }
    } catch (IOException e) {
      return null;
    }
  }
}
