/*
 * Stand-in for the host Java agent's class statistics, kept by RuntimeInstall.transform.
 */
package com.talnolio.javarebel;

public class ClassStats {

  public static long reloadableBytes;
  public static long reloadableCount;
  public static long instrumentedBytes;
  public static long instrumentedCount;
  public static long untouchedBytes;
  public static long untouchedCount;
}
