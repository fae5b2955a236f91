package org.zeroturnaround.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Called for each entry of a zip that is iterated; the stream is closed by the caller.
 */
public interface ZipEntryCallback {

  void process(InputStream in, ZipEntry zipEntry) throws IOException;
}
