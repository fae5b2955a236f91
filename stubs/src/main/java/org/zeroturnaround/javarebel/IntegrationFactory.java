/*
 * Stand-in for the host Java agent's SDK: hands out the host's Integration.
 */
package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.SDKIntegrationImpl;

public class IntegrationFactory {

  public static Integration getInstance() {
    return SDKIntegrationImpl.INSTANCE;
  }
}
