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
 * using String contents.
 * If you want to transform large zip entries,
 * you should use the {@link FileZipEntryTransformer} that
 * copies entries to temporary files instead.
 * 
 */
public abstract class StringZipEntryTransformer implements ZipEntryTransformer {

  private final String encoding;

  public StringZipEntryTransformer() {
    this(null);
  }

  /**
   * @param encoding The encoding to use.
   * If the encoding is <code>null</code>
   * the platform default encoding is used.
   */
  public StringZipEntryTransformer(String encoding) {
    this.encoding = encoding;
  }

  /**
   * Subclasses can override this method to
   * transform the given zip entry. 
   * 
   * @param zipEntry The zip entry.
   * @param in The zip entry contents as string. 
   * @return The transformed zip entry string.
   * @throws IOException
   */
  protected abstract String transform(ZipEntry zipEntry, String in) throws IOException;

  public void transform(InputStream in, ZipEntry zipEntry, ZipOutputStream out) throws IOException {
    String data = StreamUtils.readString(in, encoding);
    data = transform(zipEntry, data);
    byte[] newData = encoding == null ? data.getBytes() : data.getBytes(encoding);
    ZipEntrySource entry = new ByteSource(zipEntry.getName(), newData);
    ZipEntrySourceZipEntryTransformer.addEntry(entry, out);
  }
}
