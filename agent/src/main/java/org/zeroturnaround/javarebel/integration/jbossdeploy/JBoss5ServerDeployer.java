/*
 * Extends JBoss4ServerDeployer with access to the target's private contextMap field, so an
 * undeployed file's URL can be removed from that map. The most recently constructed instance is
 * kept in a static field for JBoss5ApplicationDeployer to reach.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

public class JBoss5ServerDeployer extends JBoss4ServerDeployer {

  private static JBoss5ServerDeployer instance;
  private Field contextMapField;

  public static JBoss5ServerDeployer getInstance() {
    if (instance == null) {
      throw new IllegalStateException("Deployer not found.");
    }
    return instance;
  }

  public JBoss5ServerDeployer(Object target) throws Exception {
    super(target);
    this.contextMapField = target.getClass().getDeclaredField("contextMap");
    this.contextMapField.setAccessible(true);
    // The instance is published only after the field lookup succeeds, so a target without
    // contextMap leaves any previous instance in place.
    instance = this;
  }

  public void onUndeploy(File file) throws Exception {
    onUndeploy(file.toURI().toURL());
  }

  private void onUndeploy(URL url) throws Exception {
    getContextMap().remove(url);
  }

  private Map getContextMap() throws Exception {
    return (Map) contextMapField.get(target);
  }
}
