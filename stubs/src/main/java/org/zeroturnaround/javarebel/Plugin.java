/*
 * Stand-in for the host Java agent's SDK: a plug-in of the host. The host stand-in (HostAgent)
 * finds plug-ins listed in META-INF/services/org.zeroturnaround.javarebel.Plugin and calls
 * preinit() on each at start.
 */
package org.zeroturnaround.javarebel;

public interface Plugin {

  void preinit();
}
