package com.sun.tools.ws.wscompile;

import java.net.URL;
import java.net.URLClassLoader;

/** Test target of WsgenToolCBP: buildModel makes a class loader for the web service classes. */
public class WsgenTool {
  public ClassLoader buildModel() {
    return new URLClassLoader(new URL[0]);
  }
}
