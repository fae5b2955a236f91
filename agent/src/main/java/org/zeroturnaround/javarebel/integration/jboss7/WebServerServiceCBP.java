/*
 * Adds a private __registerRoots method to the processed service class and calls it after
 * addConnector and after addHost, so each such change re-registers root URLs with the host
 * integration. The added method walks the service's connectors and skips those whose protocol is
 * not "HTTP/1.1". For each engine child, cast to Host, it registers the host under the connector's
 * scheme and port, once with an address-derived name and once per alias. Any Throwable is logged
 * instead of thrown.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebServerServiceCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the added source name Connector, Container, Host and the integration and
    // logger factories without qualification.
    cp.importPackage("org.apache.catalina");
    cp.importPackage("org.apache.catalina.connector");
    cp.importPackage("org.zeroturnaround.javarebel");

    // The name is the bound address only when the protocol handler is an Http11Protocol bound to a
    // specific address. For a wildcard, a null address or another handler it stays null. For
    // example, a host with two aliases behind one HTTP/1.1 connector gets three registerRoot
    // calls.
    ctClass.addMethod(CtNewMethod.make(
      "private void __registerRoots() {" +
        "  try {" +
        "    HostIntegration integration = HostIntegrationFactory.getInstance();" +
        "    Connector[] connectors = this.service.findConnectors();" +
        "    for (int i = 0; i < connectors.length; i++) {" +
        "      Connector connector = connectors[i];" +
        "      if (!\"HTTP/1.1\".equals(connector.getProtocol())) {" +
        "        continue;" +
        "      }" +
        "      Container[] children = this.engine.findChildren();" +
        "      for (int j = 0; j < children.length; j++) {" +
        "        Host host = (Host) children[j];" +
        "        String name = null;" +
        "        if (connector.getProtocolHandler() instanceof org.apache.coyote.http11.Http11Protocol) {" +
        "            java.net.InetAddress addr = ((org.apache.coyote.http11.Http11Protocol) connector.getProtocolHandler()).getAddress();" +
        "          if (addr != null && !addr.isAnyLocalAddress())" +
        "            name = addr.getHostAddress();" +
        "        }" +
        "        integration.registerRoot(host, connector.getScheme(), name, connector.getPort());" +
        "        String[] aliases = host.findAliases();" +
        "        if (aliases != null)" +
        "          for (int k = 0; k < aliases.length; k++)" +
        "            integration.registerRoot(host, connector.getScheme(), aliases[k], connector.getPort());" +
        "        }" +
        "       }" +
        "    } " +
        " } catch (Throwable t) {" +
        "  LoggerFactory.getInstance().error(t);" +
        "} " +
        "}", ctClass));
    // Either a new connector or a new host changes the set of roots, so both additions trigger a
    // full pass, and earlier roots are registered again.
    ctClass.getDeclaredMethod("addConnector").insertAfter("{" +
      "  __registerRoots();" +
      "}");
    ctClass.getDeclaredMethod("addHost").insertAfter("{" +
      "  __registerRoots();" +
      "}");
  }
}
