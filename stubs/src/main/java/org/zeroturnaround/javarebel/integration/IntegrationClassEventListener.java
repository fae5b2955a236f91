/*
 * Stand-in for the host Java agent's own class event listener, which IntegrationPlugin registers
 * with the Reloader. The host's handling of reloaded classes is not reproduced: it does nothing.
 */
package org.zeroturnaround.javarebel.integration;

import org.zeroturnaround.javarebel.ClassEventListener;

public class IntegrationClassEventListener implements ClassEventListener {

  public void onClassEvent(int eventType, Class klass) {
  }

  public int priority() {
    return 0;
  }
}
