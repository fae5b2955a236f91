package com.talnolio.liverebel.util;

/**
 * The contents of an archive's liverebel.xml: the id of the application and of its version.
 */
public class LiveRebelXml {

  private String applicationId;
  private String versionId;

  public LiveRebelXml(String applicationId, String versionId) {
    this.applicationId = applicationId;
    this.versionId = versionId;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public String getVersionId() {
    return versionId;
  }

  public void setVersionId(String versionId) {
    this.versionId = versionId;
  }

  public String toString() {
    return "liverebel.xml of " + applicationId + " " + versionId;
  }
}
