package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.javarebel.ServerIntegrationFactory;

/**
 * Counts the GlassFish start events that must pass before the server is reported running: the
 * web container's postConstruct (WebContainerCBP).
 */
public class ServerRunningLatch {

  private static int remaining = 1;

  public static synchronized void count() {
    if (remaining > 0 && --remaining == 0) {
      ServerIntegrationFactory.getInstance().fireServerRunning();
    }
  }
}
