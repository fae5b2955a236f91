/*
 * Makes the processed class a GlassfishDeployer by adding an admin-port field and generated
 * undeploy and deploy methods that run GlassFish admin commands. Which source is generated is
 * decided at patch time. When ClusterOperationUtil is in the class pool, it gets a stub
 * issueCommand, and the methods ask serverEnv.isDas(): they run the command locally on the DAS and
 * otherwise pass it to issueCommand. Without that class, isDas is the literal true and no remote
 * branch exists. On the local path, a FAILURE exit code becomes a RuntimeException carrying the
 * report message.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CommandRunnerCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the generated source use short names such as ParameterMap, File and
    // LoggerFactory.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("java.util.logging");
    cp.importPackage("com.sun.enterprise.web");
    cp.importPackage("org.glassfish.api");
    cp.importPackage("org.glassfish.api.admin");
    cp.importPackage("com.sun.enterprise.glassfish.bootstrap");
    
    // Chooses the source spliced into both generated methods; it becomes true only after the
    // cluster utility class is found and given its stub.
    boolean hasCommonClusterStuff = false;
    
    try {
      CtClass cluster = cp.get("com.sun.enterprise.admin.util.ClusterOperationUtil");
      // The added static issueCommand has the signature the remote branches call and returns null,
      // so those branches compile and their response goes unused.
      cluster.addMethod(CtNewMethod.make("public static String issueCommand(org.jvnet.hk2.component.Habitat habitat, String commandName, ParameterMap p, java.util.logging.Logger logger, String adminPort) {" +
                                         "  return null;" +
                                         "}", cluster));
      hasCommonClusterStuff = true;
    } catch (NotFoundException nfe) {
      // at least we will not fail if we don't have that class
    }

    // Every instance starts with the string "-1", and the remote branches pass it to issueCommand
    // as it stands.
    ctClass.addField(CtField.make("public String __adminPort = \"-1\";", ctClass));
    // The cast to GlassfishDeployer in the code WebContainerCBP injects into createHost works only
    // on a class given this interface.
    ctClass.addInterface(cp.get(GlassfishDeployer.class.getName()));

    // On the DAS, runs undeploy with name=appName through getCommandInvocation and this class's
    // getCommand, using an "hk2-agent" action report. Elsewhere it sends target (this instance's
    // name) plus name and DEFAULT, both set to appName, to issueCommand with __adminPort. The
    // isDas ternary is evaluated here in Java, so the generated text holds either the isDas() call
    // or true.
    ctClass.addMethod(CtNewMethod.make("public void undeploy(String appName) {" +
                                       "  boolean isDas = " + (hasCommonClusterStuff ? "$0.serverEnv.isDas()" : "true") + ";" +
                                       "  ParameterMap p = new ParameterMap();" +
                                       "  if (isDas) {" +
                                       "    p.set(\"name\", appName);" +
                                       "    org.glassfish.api.ActionReport report = $0.getActionReport(\"hk2-agent\");" +
                                       "    org.glassfish.api.admin.CommandRunner.CommandInvocation inv = $0.getCommandInvocation(\"undeploy\", report);" +
                                       "    inv.parameters(p).execute(getCommand(\"undeploy\", report, logger));" +
                                       "    if (report.getActionExitCode().equals(org.glassfish.api.ActionReport.ExitCode.FAILURE)) {" +
                                       "      throw new RuntimeException(report.getMessage());" +
                                       "    }" +
                                       "  }" +
                                       (hasCommonClusterStuff ? "  else {" +
                                                                "    p.set(\"target\", $0.sc.getInstanceName());" +
                                                                "    p.set(\"name\", appName);" +
                                                                "    p.set(\"DEFAULT\", appName);" +
                                                                "    String response = com.sun.enterprise.admin.util.ClusterOperationUtil.issueCommand($0.habitat, \"undeploy\", p, logger, $0.__adminPort);" +
                                                                "  }" : "") +
                                       "}",
                                       ctClass));
    
    // Normalises the context path and derives the application name: "" becomes "/" with name
    // "root", "/shop" gives name "shop", and "/a/b" gives "ab" because every slash is stripped.
    // The local deploy uses host as both virtualservers and target, with enabled, verify and force
    // set to true, and traces the parameter map before throwing on FAILURE. The remote branch sets
    // virtualservers to "server", target to the instance name, DEFAULT to the file path and upload
    // to true, and prefixes the name: instance "i1" with path "/shop" gives "i1_shop".
    ctClass.addMethod(CtNewMethod.make("public void deploy(String host, String path, File file) {" +
                                       "  boolean isDas = " + (hasCommonClusterStuff ? "$0.serverEnv.isDas();" : "true") + ";" +
                                       "  if (\"\".equals(path)) {" +
                                       "     path = \"/\";" +
                                       "  } " +
                                       "  String name = path;" +
                                       "  if (\"\".equals(name) || \"/\".equals(name)) {" +
                                       "    name = \"root\";" +
                                       "  }" +
                                       "  name = name.replaceAll(\"/\", \"\");" +
                                       "  ParameterMap p = new ParameterMap();" +
                                       "  p.set(\"enabled\", \"true\");" +
                                       "  p.set(\"contextroot\", path);" +
                                       "  p.set(\"path\", file.getAbsolutePath());" +
                                       "  p.set(\"virtualservers\", host);" +
                                       "  p.set(\"target\", host);" +
                                       "  p.set(\"verify\", \"true\");" +
                                       "  p.set(\"force\", \"true\");" +
                                       "  p.set(\"name\", name);" +
                                       "  org.glassfish.api.ActionReport report = $0.getActionReport(\"hk2-agent\");" +
                                       "  if (isDas) { " +
                                       "    org.glassfish.api.admin.CommandRunner.CommandInvocation inv = $0.getCommandInvocation(\"deploy\", report);" +
                                       "    inv.parameters(p).execute(getCommand(\"deploy\", report, logger));" +
                                       "    if (report.getActionExitCode().equals(org.glassfish.api.ActionReport.ExitCode.FAILURE)) {" +
                                       "      LoggerFactory.getInstance().trace(\"Error, while deploying to GF das, parameters map = \" + p);" +
                                       "      throw new RuntimeException(report.getMessage());" +
                                       "    }" +
                                       "  } " +
                                       (hasCommonClusterStuff ? "  else {" +
                                                                "     p.set(\"virtualservers\", \"server\");" +
                                                                "    p.set(\"target\", $0.sc.getInstanceName());" +
                                                                "    p.set(\"DEFAULT\", file.getAbsolutePath());" +
                                                                "    p.set(\"upload\", \"true\");" +
                                                                "    p.set(\"name\", $0.sc.getInstanceName() + \"_\" + name);" +
                                                                "    String response = com.sun.enterprise.admin.util.ClusterOperationUtil.issueCommand($0.habitat, \"deploy\", p, logger, $0.__adminPort);" +
                                                                "  }" :  "") +
                                       "}",
                                       ctClass));
  }
}
