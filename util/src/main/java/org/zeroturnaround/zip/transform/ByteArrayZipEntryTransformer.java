package org.zeroturnaround.zip.transform;

import com.talnolio.javarebel.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.zeroturnaround.zip.ByteSource;
import org.zeroturnaround.zip.ZipEntrySource;

/**
 * A <code>ZipEntryTransformer</code> that transforms zip entries
 * using byte array.
 * If you want to transform large zip entries,
 * you should use the {@link FileZipEntryTransformer} that
 * copies entries to temporary files instead.
 * 
 */
public abstract class ByteArrayZipEntryTransformer implements ZipEntryTransformer {
  /**
   * Subclasses can override this method to
   * transform the given zip entry. 
   * 
   * @param zipEntry The zip entry.
   * @param in The zip entry contents as byte array. 
   * @return The transformed zip entry bytes.
   * @throws IOException
   */
  protected abstract byte[] transform(ZipEntry zipEntry, byte[] in) throws IOException;

  public void transform(InputStream in, ZipEntry zipEntry, ZipOutputStream out) throws IOException {
    byte[] data = StreamUtils.readBytes(in);
    data = transform(zipEntry, data);
    ZipEntrySource entry = new ByteSource(zipEntry.getName(), data);
    ZipEntrySourceZipEntryTransformer.addEntry(entry, out);    
  }
}
