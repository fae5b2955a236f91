package org.zeroturnaround.zip.transform;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the replacement of one zip entry into the target zip.
 */
public interface ZipEntryTransformer {

  /**
   * @param in the contents of the entry being replaced
   * @param zipEntry the entry being replaced
   * @param out the target zip, where the new entry is put and closed
   */
  void transform(InputStream in, ZipEntry zipEntry, ZipOutputStream out) throws IOException;
}
