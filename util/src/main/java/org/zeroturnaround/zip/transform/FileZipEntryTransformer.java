package org.zeroturnaround.zip.transform;

import com.talnolio.javarebel.FileCleaner;
import com.talnolio.javarebel.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.zeroturnaround.zip.FileSource;
import org.zeroturnaround.zip.ZipEntrySource;

/**
 * A <code>ZipEntryTransformer</code> that copies entries
 * to temporary files and transforms on file basis.  
 * This <code>ZipEntryTransformer</code> is more efficient than
 * {@link ByteArrayZipEntryTransformer} when transforming huge zip entries.
 */
public abstract class FileZipEntryTransformer implements ZipEntryTransformer {
  /**
   * Subclasses can override this method to
   * transform the given zip entry.
   * 
   * @param zipEntry The zip entry.
   * @param inFile The zip entry contents as file. 
   * @param outFile The transformed zip entry contents as file.
   * @throws IOException
   */
  protected abstract void transform(ZipEntry zipEntry, File inFile, File outFile) throws IOException;
  
  public void transform(InputStream in, ZipEntry zipEntry, ZipOutputStream out) throws IOException {
    File inFile = null, outFile = null;
    try {
      inFile = File.createTempFile("zip", null);
      outFile = File.createTempFile("zip", null);
      copy(in, inFile);
      transform(zipEntry, inFile, outFile);
      ZipEntrySource entry = new FileSource(zipEntry.getName(), outFile);
      ZipEntrySourceZipEntryTransformer.addEntry(entry, out);
    } finally {
      FileCleaner.deleteQuietly(inFile);
      FileCleaner.deleteQuietly(outFile);
    }
  }

  private static void copy(InputStream in, File out) throws IOException {
    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(out));
    try {
      StreamUtils.copy(in, bos);
    } finally {
      StreamUtils.closeQuietly(bos);
    }
  }
}
