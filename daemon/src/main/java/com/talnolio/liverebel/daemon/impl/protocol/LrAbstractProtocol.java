/*
 * Holds the scheme name and session flag that subclasses pass up through the constructor; toString
 * returns the scheme, so a protocol prints as, for example, "http".
 */
package com.talnolio.liverebel.daemon.impl.protocol;

public abstract class LrAbstractProtocol implements LrProtocol {
  private final String scheme;
  private final boolean supportsSessions;
  
  public LrAbstractProtocol(String scheme, boolean supportsSessions) {
    this.scheme = scheme;
    this.supportsSessions = supportsSessions;
  }
  
  public boolean supportsSessions() {
    return supportsSessions;
  }

  public String getScheme() {
    return scheme;
  }
  
  public String toString() {
    return scheme;
  }
  
  
  
}
