/*
 * Writes entries described by a ZipEntrySource into a ZipOutputStream. transform ignores the
 * incoming stream and entry and writes the fixed source instead, and addEntry is the shared step
 * the byte-array, string and file transformers also call.
 */
package org.zeroturnaround.zip.transform;

import com.talnolio.javarebel.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.zeroturnaround.zip.ZipEntrySource;

/**
 * A <code>ZipEntryTransformer</code> that replaces entries with given
 * <code>ZipEntrySource</code> contents.
 * 
 */
public class ZipEntrySourceZipEntryTransformer implements ZipEntryTransformer {

  private final ZipEntrySource source;

  public ZipEntrySourceZipEntryTransformer(ZipEntrySource source) {
    this.source = source;
  }

  public void transform(InputStream in, ZipEntry zipEntry, ZipOutputStream out) throws IOException {
    addEntry(source, out);    
  }
  
  static void addEntry(ZipEntrySource source, ZipOutputStream out) throws IOException {
    ZipEntry entry = source.getEntry();
    out.putNextEntry(entry);
    
    InputStream in = source.getInputStream();
    // A null stream yields an entry with no data that is still opened and closed; the source
    // stream is closed even if copying fails.
    if (in != null) {
      try {
        StreamUtils.copy(in, out);
      } finally {
        StreamUtils.closeQuietly(in);
      }
    }
    out.closeEntry();
  }
}
