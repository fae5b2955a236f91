/*
 * Callback interface that receives the values read from an application.xml document, one call per
 * element.
 */
package com.talnolio.liverebel.util;

public interface AppXmlHandler {

  void displayName(String displayName);

  void description(String description);

  void ejb(String filename);

  void java(String filename);

  void web(String webUri, String contextRoot);

}
