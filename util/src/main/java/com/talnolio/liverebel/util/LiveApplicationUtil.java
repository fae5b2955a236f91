package com.talnolio.liverebel.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Reads and writes liverebel.xml, which names an archive's application and version:
 * {@code <application><name>shop</name><version>1.2</version></application>}. It lies at the root
 * of the archive, in WEB-INF/classes/ or in META-INF/; the first one found counts.
 */
public class LiveApplicationUtil {

  public static final String LIVEREBEL_XML = "liverebel.xml";

  private static final String[] LOCATIONS = { LIVEREBEL_XML, "WEB-INF/classes/" + LIVEREBEL_XML, "META-INF/" + LIVEREBEL_XML };

  /**
   * The entry name of the archive's liverebel.xml, or null if it has none.
   */
  public static String findLiveRebelXmlEntry(File archive) {
    ZipFile zip = null;
    try {
      zip = new ZipFile(archive);
      for (int i = 0; i < LOCATIONS.length; i++) {
        if (zip.getEntry(LOCATIONS[i]) != null) {
          return LOCATIONS[i];
        }
      }
      return null;
    }
    catch (Exception e) {
      throw new IllegalArgumentException("Not a valid archive: " + archive + ": " + e.getMessage());
    }
    finally {
      ZipUtil.closeQuietly(zip);
    }
  }

  /**
   * The liverebel.xml file of an unpacked archive (a directory), or null if it has none.
   */
  public static File findLiveRebelXmlFile(File dir) {
    for (int i = 0; i < LOCATIONS.length; i++) {
      File file = new File(dir, LOCATIONS[i]);
      if (file.isFile()) {
        return file;
      }
    }
    return null;
  }

  /**
   * Null when the archive has no liverebel.xml; IllegalArgumentException when it is not valid XML.
   */
  public static LiveRebelXml findLiveRebelXml(File archive) {
    String entry = findLiveRebelXmlEntry(archive);
    return entry == null ? null : parse(ZipUtil.unpackEntry(archive, entry));
  }

  public static LiveRebelXml parse(byte[] xml) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(new DefaultHandler());
      Document doc = builder.parse(new ByteArrayInputStream(xml));
      Element root = doc.getDocumentElement();
      return new LiveRebelXml(text(root, "name"), text(root, "version"));
    }
    catch (Exception e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  private static String text(Element root, String name) {
    NodeList list = root.getElementsByTagName(name);
    if (list.getLength() == 0) {
      return null;
    }
    String result = list.item(0).getTextContent().trim();
    return result.length() == 0 ? null : result;
  }

  public static byte[] toXml(LiveRebelXml xml) {
    StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application>\n");
    if (xml.getApplicationId() != null) {
      sb.append("  <name>").append(escape(xml.getApplicationId())).append("</name>\n");
    }
    if (xml.getVersionId() != null) {
      sb.append("  <version>").append(escape(xml.getVersionId())).append("</version>\n");
    }
    sb.append("</application>\n");
    try {
      return sb.toString().getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * The context path an application gets by default: its id with every character that does not
   * belong in a URL path replaced by '-', e.g. "My Shop" gives "My-Shop".
   */
  public static String getDefaultContextPath(String applicationId) {
    return applicationId.replaceAll("[^A-Za-z0-9._~-]", "-");
  }
}
