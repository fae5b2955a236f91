/*
 * Reads one GlassFish domain.xml into the domain name, its servers, the admin server's name, and a
 * map from node name to node home directory. parse() walks the root's direct children, handing the
 * servers element to parseServers and the nodes element to parseNodeHomes. It then rejects the
 * result unless it found a name, at least one server, and an admin server that is among those
 * servers. The fields are package-visible and are read directly by the GlassFish setup.
 */
package com.talnolio.liverebel.server;

import com.talnolio.liverebel.InstallerException;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Vector;

import nanoxml.XMLElement;

import org.apache.commons.io.FileUtils;

public class GlassfishDomainInfo {

  private static final String PRODUCT_ROOT_PROPERTY = "${com.sun.aas.productRoot}";

  String name;

  /**
   * Insertion order is kept for printing; GlassFishServer does not override equals, so every
   * parsed entry is kept even if names repeat.
   */
  Collection servers = new LinkedHashSet();

  String adminServerName;

  File domainHome;

  Map nodeHomes = new HashMap();

  private GlassfishDomainInfo() {
  }

  public boolean hasNodes() {
    // Counts the admin server too, so a domain with the admin plus one instance (2 servers) has
    // nodes, while the admin alone does not.
    return servers.size() > 1;
  }

  static GlassfishDomainInfo parse(File domainHome, File domainConfig, File glassfishBase) {
    GlassfishDomainInfo result = new GlassfishDomainInfo();
    result.domainHome = domainHome;
    // Read and parse exceptions are only printed. The checks below then report whichever required
    // value is still missing. A wrong root element aborts at once.
    try {
      XMLElement my = new XMLElement();
      my.parseString(FileUtils.readFileToString(domainConfig));
      if (!"domain".equals(my.getName())) {
        throw new InstallerException("domain.xml root element must be <domain/> not " + my.getName());
      }
      Vector children = my.getChildren();
      for (Iterator iter = children.iterator(); iter.hasNext();) {
        XMLElement child = (XMLElement) iter.next();
        String name = child.getName();
        if ("property".equals(name)) {
          String propertyName = (String) child.getAttribute("name");
          // Only a top-level property named administrative.domain.name sets the domain name.
          if ("administrative.domain.name".equals(propertyName)) {
            result.name = (String) child.getAttribute("value");
          }
        } else if ("servers".equals(name)) {
          parseServers(child, result);
        } else if ("nodes".equals(name)) {
          parseNodeHomes(child, result, glassfishBase);
        }
      }
    } catch (InstallerException e) {
      throw e;
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    if (result.name == null) {
      throw new InstallerException("domain name not found");
    }
    if (result.servers.isEmpty()) {
      throw new InstallerException("server names not found");
    }
    if (result.adminServerName == null) {
      throw new InstallerException("admin server name not found");
    }
    if (!hasAdminServer(result)) {
      throw new InstallerException("unexpected admin server name (" + result.adminServerName + ") found (servers: " + result.servers + ")");
    }

    if (!result.hasNodes()) {
      System.out.println("Found domain '" + result.name + "' with single admin server '" + result.adminServerName + "'.");
    } else {
      System.out.println("Found domain '" + result.name + "' with following servers: " + result.servers);
    }

    return result;
  }

  private static boolean hasAdminServer(GlassfishDomainInfo result) {
    for (Iterator iter = result.servers.iterator(); iter.hasNext();) {
      GlassFishServer server = (GlassFishServer) iter.next();
      if (server.getName().equals(result.adminServerName)) return true;
    }
    return false;
  }

  private static void parseNodeHomes(XMLElement nodes, GlassfishDomainInfo result, File glassfishBase) {
    Vector children = nodes.getChildren();
    for (Iterator iter = children.iterator(); iter.hasNext();) {
      XMLElement child = (XMLElement) iter.next();
      if (!"node".equals(child.getName())) continue;
      String nodeName = (String) child.getAttribute("name");
      String installDir = (String) child.getAttribute("install-dir");
      // Example: node n1 with install-dir ${com.sun.aas.productRoot} maps to
      // glassfishBase/nodes/n1, while install-dir /opt/gf maps to /opt/gf/n1 with no nodes folder;
      // a missing install-dir leaves just n1, relative to the working directory.
      if (PRODUCT_ROOT_PROPERTY.equals(installDir)) {
        result.nodeHomes.put(nodeName, new File(glassfishBase, "nodes/" + nodeName));
      } else {
        result.nodeHomes.put(nodeName, new File(installDir, nodeName));
      }
    }
  }

  private static void parseServers(XMLElement servers, GlassfishDomainInfo result) {
    Vector children = servers.getChildren();
    for (Iterator iter = children.iterator(); iter.hasNext();) {
      XMLElement child = (XMLElement) iter.next();
      if (!"server".equals(child.getName())) continue;

      GlassFishServer server = GlassFishServer.parse(child);
      // If several servers lack node-ref, the last one parsed becomes the admin server.
      if (server.isAdmin()) {
        result.adminServerName = server.getName();
      }
      result.servers.add(server);
    }
  }

}
