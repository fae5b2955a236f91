/*
 * Stand-in for the host Java agent's SDK: hands out the host's Reloader.
 */
package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.SDKReloaderImpl;

public class ReloaderFactory {

  public static Reloader getInstance() {
    return SDKReloaderImpl.INSTANCE;
  }
}
