/*
 * Holds one server entry from a GlassFish domain.xml: its name, the node it references, and
 * whether it is the admin server.
 */
package com.talnolio.liverebel.server;

import nanoxml.XMLElement;

public class GlassFishServer {

  private String name;

  private String nodeRef;

  private boolean admin;

  public GlassFishServer() {
  }

  public String getName() {
    return name;
  }

  public GlassFishServer setName(String name) {
    this.name = name;
    return this;
  }

  public String getNodeRef() {
    return nodeRef;
  }

  public GlassFishServer setNodeRef(String nodeRef) {
    this.nodeRef = nodeRef;
    return this;
  }

  public boolean isAdmin() {
    return admin;
  }

  public GlassFishServer setAdmin(boolean admin) {
    this.admin = admin;
    return this;
  }
  
  public String toString() {
    // Admin servers have no node, so "server" prints as "/server", and instance i1 on node n1
    // prints as "n1/i1".
    return (nodeRef == null ? "" : nodeRef) + "/" + name;
  }

  public static GlassFishServer parse(XMLElement my) {
    GlassFishServer server = new GlassFishServer();
    String serverName = (String) my.getAttribute("name");
    server.setName(serverName);
    String nodeRef = (String) my.getAttribute("node-ref");
    // A missing node-ref attribute is what marks the admin server; nodeRef then stays null.
    if (nodeRef == null) {
      server.admin = true;
    } else {
      server.nodeRef = nodeRef;
    }
    return server;
  }

}
