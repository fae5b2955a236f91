/*
 * Stand-in for the host Java agent's licence check, which asks a licence server. No licence
 * server is here and no licence is made: every check is refused (flags 0: no licence).
 */
package com.talnolio.javarebel;

public class LicenseManager {

  /** The licence's kind bits; 0: no licence. */
  public static int flags;

  /** The licence check's description; always a refusal. */
  public static String validate(String licenseData) {
    flags = 0;
    return "No valid license: the license server refused the license.";
  }

  public static void initialize() {
    Log.log(validate(null));
  }
}
