/*
 * Patches the web container class so the virtual servers it creates are registered for hot
 * deployment. It adds an injected commandRunner field and logs connectorMap's contents whenever
 * createHost reads it. After createHost returns, it publishes the command runner through
 * DeployerHelper and registers the new host and its roots for each network listener and alias.
 * postConstruct is extended to call ServerRunningLatch.count() after its own body.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.bytecode.AnnotationsAttribute;
import org.zeroturnaround.bundled.javassist.bytecode.ConstPool;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.Annotation;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebContainerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.io");
    cp.importPackage("com.sun.enterprise.web");

    // The annotation attribute is built on the class's own constant pool so that its type-name
    // entries land in this class file.
    ConstPool constPool = ctClass.getClassFile().getConstPool();

    // The field is typed CommandRunner and carries a runtime-visible hk2 Inject annotation so the
    // container fills it. The later cast to GlassfishDeployer succeeds only if the injected object
    // implements that interface, which CommandRunnerCBP adds.
    CtField field = new CtField(cp.get("org.glassfish.api.admin.CommandRunner"), "commandRunner", ctClass);
    AnnotationsAttribute attr = new AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag);
    attr.addAnnotation(new Annotation("org.jvnet.hk2.annotations.Inject", constPool));
    field.getFieldInfo().addAttribute(attr);
    ctClass.addField(field);

    // The exact descriptor selects only the three-argument overload returning
    // com.sun.enterprise.web.VirtualServer; if that overload is absent, NotFoundException
    // propagates out of process uncaught.
    CtMethod cm = ctClass.getMethod("createHost",
                                    "(Lcom/sun/enterprise/config/serverbeans/VirtualServer;Lcom/sun/enterprise/config/serverbeans/HttpService;Lcom/sun/enterprise/config/serverbeans/SecurityService;)Lcom/sun/enterprise/web/VirtualServer;");
    cm.instrument(new ExprEditor() {
      public void edit(FieldAccess fieldAccess) throws CannotCompileException {
        // Each read of connectorMap is preceded by a log line built from the map, and $proceed
        // then performs the original read. An entry with key l1 and a connector on port 8080 over
        // http appends "l1: <connector> [port8080, schemehttp]; ", while a null connector appends
        // just "null; ".
        if (fieldAccess.isReader() && "connectorMap".equals(fieldAccess.getFieldName())) {
          fieldAccess.replace("{" +
                              "  StringBuffer cmap = new StringBuffer();" +
                              "  if (connectorMap != null) {" +
                              "    for (java.util.Iterator iter = connectorMap.entrySet().iterator(); iter.hasNext();) {" +
                              "      java.util.Map.Entry entry = (java.util.Map.Entry) iter.next();" +
                              "      cmap.append(entry.getKey()).append(\": \");" +
                              "      org.apache.catalina.connector.Connector conn = " +
                              "          (org.apache.catalina.connector.Connector) entry.getValue();" +
                              "      cmap.append(conn);" +
                              "      if (conn != null) {" +
                              "        cmap.append(\" [port\").append(conn.getPort()).append(\", scheme\");" +
                              "        cmap.append(conn.getScheme()).append(\"]\");" +
                              "      }" +
                              "      cmap.append(\"; \");" +
                              "    }" +
                              "  }" +
                              "  LoggerFactory.getInstance().log(\"Value of connectorMap is == \" + cmap);" +
                              "  $_ = $proceed($$);" +
                              "}");
        }
      }
    });

    // Runs only when createHost returns normally: $_ is the new host and $1 the configured
    // VirtualServer. Any Throwable is logged, so a registration failure never fails createHost.
    // setDeployer runs on every call, and the host is registered before the admin check, which
    // skips only root registration. For each comma-separated listener with a connector in
    // connectorMap, a host without aliases gets one root with a null alias; otherwise each alias
    // gets a root, and an alias equal to the com.sun.aas.hostName property is registered as null.
    // For example, listeners "a, b", both with connectors, and two aliases register four roots.
    cm.insertAfter("{ try {" +
                   "   Logger log = LoggerFactory.getInstance();" +
                   "   " + DeployerHelper.class.getName() + ".setDeployer((" + GlassfishDeployer.class.getName() + ")commandRunner);" +
                   "   HostIntegrationFactory.getInstance().registerHost($_, (ServerDeployer)$_);" +
                   "   String[] listenerNames = $1.getNetworkListeners().split(\",\");" +
                   "   log.log(\"Network listeners: \" + java.util.Arrays.asList(listenerNames).toString());" +
                   "   for (int i = 0; i < listenerNames.length; i++) {" +
                   "     if ($_.getName().equalsIgnoreCase(org.glassfish.api.web.Constants.ADMIN_VS)) { continue; }" +
                   "     String listenerName = listenerNames[i].trim();" +
                   "     WebConnector connector = (WebConnector) connectorMap.get(listenerName);" +
                   "     String[] aliases = $_.getAliases();" +
                   "     log.log(\"VirtualServer aliases: \" + java.util.Arrays.asList(aliases).toString());" +
                   "     if (aliases.length == 0 && connector != null) {" +
                   "       HostIntegrationFactory.getInstance().registerRoot($_, connector.getScheme(), null, connector.getPort());" +
                   "     }" +
                   "     for (int j = 0; j < aliases.length; j++) {" +
                   "       String alias = aliases[j];" +
                   "       if (alias.equals(System.getProperty(\"com.sun.aas.hostName\"))) {" +
                   "           alias = null;" +
                   "         }" +
                   "         if(connector != null) {" +
                   "           HostIntegrationFactory.getInstance().registerRoot($_, connector.getScheme(), alias, connector.getPort());" +
                   "         }" +
                   "     }" +
                   "   }" +
                   " }" + 
                   " catch (Throwable t) {" +
                   "   LoggerFactory.getInstance().error(t);" +
                   " }" +
                   "}");

    // getDeclaredMethod throws NotFoundException if this class declares no postConstruct; the
    // added call runs after that method's body completes normally.
    ctClass.getDeclaredMethod("postConstruct").insertAfter("{" + ServerRunningLatch.class.getName() + ".count();" + "}");
  }
}
