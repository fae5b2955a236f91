package org.jboss.dmr;

import java.util.HashMap;
import java.util.Map;

/** Test stand-in for the JBoss management model's node, as FileSystemDeploymentServiceCBP uses it. */
public class ModelNode {
  private final Map<String, ModelNode> children = new HashMap<String, ModelNode>();
  private String value;

  public ModelNode get(String name) {
    if (!children.containsKey(name)) {
      children.put(name, new ModelNode());
    }
    return children.get(name);
  }

  public ModelNode set(String value) {
    this.value = value;
    return this;
  }

  public boolean hasDefined(String name) {
    return children.containsKey(name) && children.get(name).value != null;
  }

  public String asString() {
    return value;
  }
}
