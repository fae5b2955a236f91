package com.talnolio.liverebel.util;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.zip.ZipUtil;

/**
 * Writes a given liverebel.xml into an archive, in place of the one it has or at its root.
 */
public class OverrideLiveRebelXmlUtil {

  /**
   * Returns the new archive, next to the given one, which is deleted.
   */
  public static File addLiveRebelXml(File archive, LiveRebelXml xml) throws IOException {
    String entry = LiveApplicationUtil.findLiveRebelXmlEntry(archive);
    if (entry == null) {
      entry = LiveApplicationUtil.LIVEREBEL_XML;
    }
    File result = File.createTempFile(archive.getName(), "-xml", archive.getAbsoluteFile().getParentFile());
    ZipUtil.addEntry(archive, entry, LiveApplicationUtil.toXml(xml), result);
    if (!archive.delete()) {
      archive.deleteOnExit();
    }
    return result;
  }
}
