/*
 * Stand-in for the host Java agent's registry of instrumented classes: those a plug-in registered
 * a processor for.
 */
package com.talnolio.javarebel;

public class InstrumentRegistry {

  public static boolean isInstrumentActive(String className) {
    return SDKIntegrationImpl.hasProcessors(className);
  }
}
