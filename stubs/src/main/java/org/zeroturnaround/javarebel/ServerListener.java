/*
 * Stand-in for the host Java agent's SDK: told of the server's life cycle as the integrations
 * report it (ServerIntegration.addServerListener).
 */
package org.zeroturnaround.javarebel;

public interface ServerListener {

  void serverInit(String name, String variant);

  void serverRunning();
}
