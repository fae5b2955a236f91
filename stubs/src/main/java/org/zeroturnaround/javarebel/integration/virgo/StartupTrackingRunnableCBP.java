/*
 * Stand-in for the host Java agent's own integration processor StartupTrackingRunnableCBP, which
 * IntegrationPlugin registers for
 * org.eclipse.virgo.kernel.core.internal.StartupTracker$StartupTrackingRunnable. The host's patch
 * is not reproduced: the class is left as it is.
 */
package org.zeroturnaround.javarebel.integration.virgo;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class StartupTrackingRunnableCBP implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
    return bytecode;
  }
}
