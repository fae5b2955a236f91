/*
 * Stand-in for the host Java agent's licence tokens, which come from a licence server. No licence
 * server is here: every request is refused.
 */
package com.talnolio.javarebel;

public class LicenseTokens {

  public static boolean acquireOnline(boolean verbose) {
    Log.log("The license server refused an on-line token.");
    return false;
  }

  public static boolean acquireOffline(Integer days, boolean verbose) {
    Log.log("The license server refused an off-line token for " + days + " days.");
    return false;
  }
}
