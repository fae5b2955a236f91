package com.talnolio.liverebel.util;

import static org.junit.Assert.*;
import static org.zeroturnaround.zip.ZipUtilTest.zip;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.zip.ZipUtil;

public class LiveApplicationUtilTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void liverebelXmlIsFoundInAWebApplicationsClasses() throws Exception {
    File war = zip(tmp.newFile("a.war"), "WEB-INF/classes/liverebel.xml",
        "<application><name>shop</name><version>1.2</version></application>");
    LiveRebelXml xml = LiveApplicationUtil.findLiveRebelXml(war);
    assertEquals("shop", xml.getApplicationId());
    assertEquals("1.2", xml.getVersionId());
    assertNull(LiveApplicationUtil.findLiveRebelXml(zip(tmp.newFile("b.war"), "index.html", "x")));
  }

  @Test(expected = IllegalArgumentException.class)
  public void brokenXmlIsRefused() throws Exception {
    LiveApplicationUtil.findLiveRebelXml(zip(tmp.newFile("a.war"), "liverebel.xml", "<application><name>"));
  }

  @Test
  public void overridingReplacesTheXmlWhereItIs() throws Exception {
    File war = zip(tmp.newFile("a.war"), "META-INF/liverebel.xml", "<application><name>old</name></application>",
        "index.html", "x");
    File result = OverrideLiveRebelXmlUtil.addLiveRebelXml(war, new LiveRebelXml("new & improved", "2"));
    LiveRebelXml xml = LiveApplicationUtil.findLiveRebelXml(result);
    assertEquals("new & improved", xml.getApplicationId());
    assertEquals("2", xml.getVersionId());
    assertFalse(ZipUtil.containsEntry(result, "liverebel.xml"));
    assertTrue(ZipUtil.containsEntry(result, "index.html"));
    assertFalse(war.exists());
  }
}
