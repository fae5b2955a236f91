package models.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import models.exceptions.ArchiveException;
import models.exceptions.InvalidZipException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnolio.liverebel.util.LiveApplicationUtil;
import com.talnolio.liverebel.util.LiveRebelXml;

public class ArchiveUtilTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File zip(String... namesAndContents) throws Exception {
    File file = tmp.newFile();
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
    for (int i = 0; i < namesAndContents.length; i += 2) {
      out.putNextEntry(new ZipEntry(namesAndContents[i]));
      out.write(namesAndContents[i + 1].getBytes("UTF-8"));
    }
    out.close();
    return file;
  }

  private static String xml(String name, String version) {
    return "<application><name>" + name + "</name>" + (version == null ? "" : "<version>" + version + "</version>") + "</application>";
  }

  private void refused(File file, String appId, String verId, String message) throws Exception {
    try {
      ArchiveUtil.validate(file, appId, verId);
      fail(message);
    } catch (ArchiveException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void archivesAreCheckedAgainstTheirLiverebelXml() throws Exception {
    File war = zip("liverebel.xml", xml("shop", "1.2"));
    assertEquals("shop", ArchiveUtil.validate(war).getApplicationId());
    assertEquals("1.2", ArchiveUtil.validate(war, "shop", "1.2").getVersionId());
    refused(war, "other", null, "The archive is of application 'shop', not 'other'.");
    refused(war, "shop", "2.0", "The archive is of version '1.2', not '2.0'.");
    refused(zip("index.html", "x"), null, null, "The archive did not contain a liverebel.xml file.");
    refused(zip("liverebel.xml", xml(" ", "1")), null, null, "liverebel.xml file didn't contain application name.");
    refused(zip("liverebel.xml", "<application><name>"), null, null, "Invalid liverebel.xml");

    File partial = tmp.newFile("partial.war");
    FileUtils.writeByteArrayToFile(partial, new byte[] { 'P', 'K', 3, 4, 0 });
    try {
      ArchiveUtil.validate(partial);
      fail();
    } catch (InvalidZipException retryLater) {
      assertFalse(ArchiveUtil.validateValidZip(partial));
    }
  }

  @Test
  public void aMissingVersionIsMadeAndWrittenIntoACopy() throws Exception {
    File war = zip("liverebel.xml", xml("shop", "1.2"));
    assertNull(ArchiveUtil.setVersionIfMissing(war, ArchiveUtil.validate(war)));

    File unversioned = zip("WEB-INF/web.xml", "<web-app/>", "liverebel.xml", xml("shop", null));
    LiveRebelXml xml = ArchiveUtil.validate(unversioned);
    File copy = ArchiveUtil.setVersionIfMissing(unversioned, xml);
    assertTrue(xml.getVersionId(), xml.getVersionId().matches("\\d{8}-\\d{6}"));
    assertEquals(xml.getVersionId(), LiveApplicationUtil.findLiveRebelXml(copy).getVersionId());
  }

  @Test
  public void theTypeFollowsTheArchivesDescriptors() throws Exception {
    assertEquals("ear", ArchiveUtil.getType(zip("META-INF/application.xml", "<application/>", "WEB-INF/x", "")));
    assertEquals("war", ArchiveUtil.getType(zip("index.html", "", "WEB-INF/web.xml", "")));
    assertEquals("jar", ArchiveUtil.getType(zip("a/B.class", "")));
  }
}
