package org.zeroturnaround.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Contents and header of one entry to be written into a zip.
 */
public interface ZipEntrySource {

  String getPath();

  ZipEntry getEntry();

  /**
   * @return the contents, or null for an entry without contents.
   */
  InputStream getInputStream() throws IOException;
}
