/*
 * Makes the processed class a ServerDeployer that reports deploy as supported and delegates
 * deploy(path, file) to the GlassfishDeployer held in DeployerHelper, passing this server's
 * instance name as the host.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ServerDeployer;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class VirtualServerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.sun.enterprise.web");
    cp.importPackage("java.lang.reflect");

    ctClass.addInterface(cp.get(ServerDeployer.class.getName()));
    
    ctClass.addMethod(CtNewMethod.make("public boolean isDeploySupported() {" +
                                       "  return true;" +
                                       "}", ctClass));
    
    // The instance name is read reflectively from this object's own serverContext field via
    // getInstanceName; any exception, such as a missing or inaccessible field, keeps the default
    // "server". DeployerHelper's deployer must already have been set by the code WebContainerCBP
    // adds to createHost, or the delegation throws NullPointerException.
    ctClass.addMethod(
      CtNewMethod.make(
        "public void deploy(String path, File file) { " + 
        "String instanceName = \"server\"; " +
        "try {" +
        "    Object serverContext = $0.getClass().getDeclaredField(\"serverContext\").get($0);" + 
        "   instanceName = (String) serverContext.getClass().getDeclaredMethod(\"getInstanceName\", new Class[0]). " + 
        "                                invoke(serverContext, new Object[0]); " +
        "} catch (Exception e) { " + 
        "/* glassfish 3.0 or older */" +
        "}" + 
        DeployerHelper.class.getName() + ".getDeployer().deploy(instanceName, path, file);}", 
        ctClass));
  }
}
