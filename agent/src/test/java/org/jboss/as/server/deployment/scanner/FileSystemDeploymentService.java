package org.jboss.as.server.deployment.scanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jboss.dmr.ModelNode;

/** Test target of FileSystemDeploymentServiceCBP: the deployment scanner of a folder. */
public class FileSystemDeploymentService {
  final File deploymentDir;
  final Client controllerClient = new Client();
  public final List<String> results = new ArrayList<String>();

  public FileSystemDeploymentService(File deploymentDir) {
    this.deploymentDir = deploymentDir;
  }

  /** Answers "failed" for the deployment named "broken.war". */
  public static class Client {
    public ModelNode execute(ModelNode operation) {
      ModelNode result = new ModelNode();
      if ("broken.war".equals(operation.get("name").asString())) {
        result.get("outcome").set("failed");
      }
      return result;
    }
  }

  /** Built by the added __undeploy as (this, name, dir, time, null): the first is the outer instance. */
  class UndeployTask {
    final String name;

    UndeployTask(String name, File dir, long time, Object state) {
      this.name = name;
    }

    ModelNode getUpdate() {
      ModelNode update = new ModelNode();
      update.get("name").set(name);
      return update;
    }

    void handleFailureResult(ModelNode result) {
      results.add("failed " + name);
    }

    void handleSuccessResult() {
      results.add("undeployed " + name);
    }
  }
}
