/*
 * Stand-in for the host Java agent's SDK: the server integrations register each virtual host with
 * its deployer, and the address (scheme, name, port) each host serves.
 */
package org.zeroturnaround.javarebel;

import java.util.LinkedHashMap;
import java.util.Map;

public class HostIntegration {

  private final Map<Object, ServerDeployer> hosts = new LinkedHashMap<Object, ServerDeployer>();

  public synchronized void registerHost(Object host, ServerDeployer deployer) {
    hosts.put(host, deployer);
    LoggerFactory.getInstance().log("Host registered: " + host + " with " + deployer);
  }

  /** The deployer registered last, or null. */
  public synchronized ServerDeployer getServerDeployer() {
    ServerDeployer last = null;
    for (ServerDeployer deployer : hosts.values()) {
      last = deployer;
    }
    return last;
  }

  /** name null: the host answers any name. */
  public synchronized void registerRoot(Object host, String scheme, String name, int port) {
    LoggerFactory.getInstance().log("Root registered: " + scheme + "://" + (name == null ? "*" : name) + ":" + port
        + "/ for " + host);
  }
}
