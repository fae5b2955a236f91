/*
 * Used as a ZipEntryCallback while a zip archive is iterated, it records the MD5 hex digest of
 * each entry's contents under the entry name, in a map that the caller supplies or that starts
 * empty.
 */
package com.talnolio.liverebel.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.zeroturnaround.zip.ZipEntryCallback;

public class ZipEntriesCheckSumCalculator implements ZipEntryCallback {

  protected final Map checksumsByEntryName;

  public ZipEntriesCheckSumCalculator() {
    this(new HashMap());
  }

  public ZipEntriesCheckSumCalculator(Map checksumsByEntryName) {
    this.checksumsByEntryName = checksumsByEntryName;
  }

  public void process(InputStream in, ZipEntry zipEntry) throws IOException {
    String name = zipEntry.getName();
    // If an entry name repeats, the later digest replaces the earlier one.
    checksumsByEntryName.put(name, MD5CheckSum.md5Hex(in));
  }

  public Map getChecksumsByEntryName() {
    return checksumsByEntryName;
  }

}
