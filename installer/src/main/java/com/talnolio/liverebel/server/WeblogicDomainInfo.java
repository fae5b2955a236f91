/*
 * Reads a WebLogic domain config.xml into the domain name, the ordered set of server names and the
 * admin server name. parse walks the children of the root <domain> and passes each <server> to
 * parseServer. It then rejects any result that lacks a field or whose admin server is not among
 * the servers, and prints a summary.
 */
package com.talnolio.liverebel.server;

import com.talnolio.liverebel.InstallerException;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Vector;

import nanoxml.XMLElement;

import org.apache.commons.io.FileUtils;

class WeblogicDomainInfo {
  String name;
  /**
   * Insertion order is kept for the printed list and duplicate names collapse, so two <server>
   * entries both named AdminServer count as one server.
   */
  Collection serverNames = new LinkedHashSet();
  String adminServerName;

  private WeblogicDomainInfo() {
  }

  boolean isSingleServer() {
    return serverNames.size() == 1;
  }

  static WeblogicDomainInfo parse(File config) {
    WeblogicDomainInfo result = new WeblogicDomainInfo();

    // Read or parse failures are only printed, and the checks after this block then throw for
    // whichever fields stayed unset. A wrong root element aborts at once.
    try {
      XMLElement root = new XMLElement();
      root.parseString(FileUtils.readFileToString(config));

      if (!"domain".equals(root.getName())) {
        throw new InstallerException(new StringBuffer().append("config.xml root element must be <domain/> not ").append(root.getName()).toString());
      }

      Vector children = root.getChildren();
      Iterator it = children.iterator();
      while (it.hasNext()) {
        XMLElement child = (XMLElement) it.next();
        String name = child.getName();
        if ("name".equals(name)) {
          result.name = child.getContent();
        } else if ("server".equals(name)) {
          parseServer(child, result);
        } else if ("admin-server-name".equals(name)) {
          result.adminServerName = child.getContent();
        }
      }
    } catch (InstallerException e) {
      // Rethrown so that the root-element error is not swallowed by the generic catch below.
      throw e;
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (result.name == null) {
      throw new InstallerException("domain name not found");
    }
    if (result.serverNames.isEmpty()) {
      throw new InstallerException("server names not found");
    }
    if (result.adminServerName == null) {
      throw new InstallerException("admin server name not found");
    }
    // Example: servers AdminServer and m1 with admin-server-name m2 throws "unexpected admin
    // server name (m2) found (servers: [AdminServer, m1])". With AdminServer it passes and the
    // two-server summary is printed.
    if (!result.serverNames.contains(result.adminServerName)) {
      throw new InstallerException(new StringBuffer()
          .append("unexpected admin server name (").append(result.adminServerName).append(")")
          .append(" found (servers: ").append(result.serverNames).append(")")
          .toString());
    }
    if (result.isSingleServer()) {
      System.out.println(new StringBuffer().append("Found domain '").append(result.name).append("' with single server '").append(result.adminServerName).append("'.").toString());
    } else {
      System.out.println(new StringBuffer().append("Found domain '").append(result.name).append("' with following servers: ").append(result.serverNames).toString());
    }

    return result;
  }

  private static void parseServer(XMLElement server, WeblogicDomainInfo result) {
    Vector children = server.getChildren();
    Iterator it = children.iterator();
    while (it.hasNext()) {
      XMLElement child = (XMLElement) it.next();
      String name = child.getName();
      // Only the <name> child of a <server> is read; other server settings are ignored, and a
      // server without a name adds nothing.
      if ("name".equals(name)) {
        result.serverNames.add(child.getContent());
      }
    }
  }
}
