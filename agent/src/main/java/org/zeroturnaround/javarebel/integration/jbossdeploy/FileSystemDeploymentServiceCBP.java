/*
 * Hooks the deployment-directory scanner service so the agent can deploy into it and undeploy from
 * it. After every constructor, the scanner is handed to JBoss7ServerDeployer and
 * JBoss7ApplicationDeployer, and its deploymentDir is registered with DeployDirUtil. An added
 * __undeploy method builds the management update with the service's own UndeployTask, sends it
 * through controllerClient, and reports the outcome back to the task.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.DeployDirUtil;

public class FileSystemDeploymentServiceCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.dmr");
    cp.importPackage("org.jboss.as.controller.client");

    // Trigger on constructor: file system scanner, target = this
    CtConstructor[] ccs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ccs.length; i++) {
      // Every declared constructor gets this code, so if one delegates to another, the three calls
      // run for both. deploymentDir is read here and must therefore be set by the time each
      // constructor returns.
      ccs[i].insertAfter("{" +
        "  " + JBoss7ServerDeployer.class.getName() + ".create(this, deploymentDir);" +
        "  " + JBoss7ApplicationDeployer.class.getName() + ".setTarget(this);" +
        "  " + DeployDirUtil.class.getName() + ".register(deploymentDir);" +
        "}");
    }
    // If execute throws, a failure node with outcome "failed" and the exception message is built
    // so the task records the failure before the Throwable is rethrown. A response whose outcome
    // is "failed" goes to handleFailureResult, and any other response counts as success.
    ctClass.addMethod(CtNewMethod.make(
      "public void __undeploy(String name) throws Throwable {" +
        "  org.jboss.as.server.deployment.scanner.FileSystemDeploymentService$UndeployTask task = " +
        "    new org.jboss.as.server.deployment.scanner.FileSystemDeploymentService$UndeployTask(this, name, this.deploymentDir, System.currentTimeMillis(), null);" +
        "  ModelNode update = task.getUpdate();" +
        "  ModelNode response = null; " +
        "  try {" +
        "    response = this.controllerClient.execute(new OperationBuilder(update).build());" +
        "  } catch (Throwable t) {" +
        "    ModelNode failure = new ModelNode();" +
        "    failure.get(\"outcome\").set(\"failed\");" +
        "    failure.get(\"failure-description\").set(t.getMessage());" +
        "    task.handleFailureResult(failure);" +
        "    throw t;" +
        "  }" +
        "  if (response.hasDefined(\"outcome\") && \"failed\".equals(response.get(\"outcome\").asString())) {" +
        "    task.handleFailureResult(response);" +
        "    return;" +
        "  }" +
        "  task.handleSuccessResult();" +
        "}",
      ctClass));
  }
}
