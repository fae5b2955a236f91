/*
 * Reads an application.xml document, given as UTF-8 bytes or a string, with NanoXML and reports
 * its display name, description and each module's ejb, java or web entry to an AppXmlHandler in
 * document order. processDocument checks that the root element is application and walks its direct
 * children, passing module elements to processModule, which hands each child to a method for its
 * kind. Exceptions thrown by the handler are wrapped in the private HandlerException so that parse
 * can tell them apart from parse failures and pass the handler's own exception on, while any other
 * failure becomes a RuntimeException.
 */
package com.talnolio.liverebel.util;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import nanoxml.XMLElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppXmlParser {

  private static final Logger log = LoggerFactory.getLogger(AppXmlParser.class);

  public static final String APPLICATION_XML = "application.xml";

  private static final String ELEMENT_APPLICATION = "application";
  private static final String ELEMENT_DISPLAY_NAME = "display-name";
  
  private static final String ELEMENT_DESCRIPTION = "description";
  
  private static final String ELEMENT_MODULE = "module";
  
  /** jar module name, one of: ejb, java or web. */
  private static final String ELEMENT_EJB = "ejb";
  
  /** jar module name, one of: ejb, java or web. */
  private static final String ELEMENT_JAVA = "java";

  private static final String ELEMENT_WEB = "web";

  /** subelement of {@code web}. */
  private static final String ELEMENT_WEB_URI = "web-uri";

  /** subelement of {@code web}. */
  private static final String ELEMENT_CONTEXT_ROOT = "context-root";

  public static void parse(byte[] bytes, AppXmlHandler handler) {
    String str;
    try {
      // UTF-8 is a charset every JVM must support, so the catch below is not expected to run.
      str = new String(bytes, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    parse(str, handler);
  }

  public static void parse(String str, AppXmlHandler handler) {
    log.trace("Parsing {}: {}", APPLICATION_XML, str);
    try {
      XMLElement appXml = new XMLElement();
      appXml.parseString(str);
      processDocument(appXml, handler);
    } catch (HandlerException e) {
      // This catch must come before the Exception catch because HandlerException is itself an
      // Exception; ErrorUtil.rethrow throws an unchecked exception or Error from the handler as it
      // is and wraps a checked one in a RuntimeException.
      throw ErrorUtil.rethrow(e.getCause());
    } catch (Exception e) {
      // Also covers a wrong root element, since expectName throws IllegalArgumentException, as
      // well as NanoXML parse errors.
      throw new RuntimeException("Failed to process '" + APPLICATION_XML, e);
    }
  }

  private static void processDocument(XMLElement appXml, AppXmlHandler handler) {
    expectName(appXml, ELEMENT_APPLICATION);
    // Children other than display-name, description and module are ignored; a repeated element
    // calls the handler once for each occurrence.
    for (Object obj : appXml.getChildren()) {
      XMLElement e = (XMLElement) obj;
      String name = e.getName();
      if (ELEMENT_DISPLAY_NAME.equals(name)) {
        try {          
          handler.displayName(e.getContent());
        } catch (Exception ex) {
          throw new HandlerException(ex);
        }
      } else if (ELEMENT_DESCRIPTION.equals(name)) {
        try {          
          handler.description(e.getContent());
        } catch (Exception ex) {
          throw new HandlerException(ex);
        }
      } else if (ELEMENT_MODULE.equals(name)) {
        // Not wrapped here because the per-kind methods wrap their own handler calls.
        processModule(e, handler);
      }
    }
  }

  private static void processModule(XMLElement module, AppXmlHandler handler) {
    // Every matching child is reported, so a module holding several ejb, java or web children
    // produces one call for each, and unrecognised children are skipped.
    for (Object obj : module.getChildren()) {
      XMLElement e = (XMLElement) obj;
      String name = e.getName();
      
      if (ELEMENT_EJB.equals(name)) {
        processEjb(e, handler);
      } else if (ELEMENT_JAVA.equals(name)) {
        processJava(e, handler);

      } else if (ELEMENT_WEB.equals(name)) {
        processWeb(e, handler);
      }
    }
  }

  private static void processEjb(XMLElement ejb, AppXmlHandler handler) {
    // The element text goes to the handler unchanged as the filename.
    String filename = ejb.getContent();
    try {
      handler.ejb(filename);
    } catch (Exception e) {
      throw new HandlerException(e);
    }
  }

  private static void processJava(XMLElement java, AppXmlHandler handler) {
    String filename = java.getContent();
    try {
      handler.java(filename);
    } catch (Exception e) {
      throw new HandlerException(e);
    }
  }

  private static void processWeb(XMLElement web, AppXmlHandler handler) {
    // Both stay null when their subelement is absent, so handler.web can receive null for either;
    // if a subelement repeats, the last one wins.
    String webUri = null;
    String contextRoot = null;
    for (Object obj : web.getChildren()) {
      XMLElement e = (XMLElement) obj;
      String name = e.getName();
      if (ELEMENT_WEB_URI.equals(name)) {
        webUri = e.getContent();
      } else if (ELEMENT_CONTEXT_ROOT.equals(name)) {
        contextRoot = e.getContent();
      }
    }
    
    try {
      handler.web(webUri, contextRoot);
    } catch (Exception e) {
      throw new HandlerException(e);
    }
  }

  /**
   * The comparison is case-sensitive, so "Application" fails as a root element.
   */
  private static void expectName(XMLElement element, String name) {
    if (!name.equals(element.getName())) {
      throw new IllegalArgumentException("Element '" + name + "' expected instead of '" + element.getName() + "'.");
    }
  }

  /**
   * Marks exceptions that come from handler callbacks and keeps the original as its cause, which
   * parse unwraps.
   */
  private static class HandlerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public HandlerException(Exception e) {
      super(e);
    }
  }

}
