package com.talnolio.liverebel.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AppXmlParserTest {

  private static class Recorder implements AppXmlHandler {
    final List<String> calls = new ArrayList<String>();

    public void displayName(String displayName) {
      calls.add("name " + displayName);
    }

    public void description(String description) {
      calls.add("description " + description);
    }

    public void ejb(String filename) {
      calls.add("ejb " + filename);
    }

    public void java(String filename) {
      calls.add("java " + filename);
    }

    public void web(String webUri, String contextRoot) {
      calls.add("web " + webUri + " " + contextRoot);
    }
  }

  @Test
  public void reportsModulesInOrder() throws Exception {
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<application version=\"5\">\n"
        + "  <display-name>Shop \u00e4</display-name>\n"
        + "  <module><web><web-uri>shop.war</web-uri><context-root>/shop</context-root></web></module>\n"
        + "  <module><ejb>orders.jar</ejb></module>\n"
        + "  <library-directory>lib</library-directory>\n"
        + "  <module><java>client.jar</java></module>\n"
        + "  <module><web><web-uri>admin.war</web-uri></web></module>\n"
        + "  <description>All of it</description>\n"
        + "</application>";
    Recorder recorder = new Recorder();
    AppXmlParser.parse(xml.getBytes("UTF-8"), recorder);
    assertEquals(Arrays.asList("name Shop \u00e4", "web shop.war /shop", "ejb orders.jar", "java client.jar", "web admin.war null",
        "description All of it"), recorder.calls);
  }

  @Test
  public void rejectsOtherRootAndPassesHandlerErrorsOn() {
    try {
      AppXmlParser.parse("<web-app/>", new Recorder());
      fail();
    } catch (RuntimeException e) {
      assertTrue(e.getCause() instanceof IllegalArgumentException);
    }
    final IllegalStateException thrown = new IllegalStateException();
    try {
      AppXmlParser.parse("<application><display-name>x</display-name></application>", new Recorder() {
        public void displayName(String displayName) {
          throw thrown;
        }
      });
      fail();
    } catch (IllegalStateException e) {
      assertSame(thrown, e);
    }
  }
}
