package com.talnolio.liverebel.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Diff archives: a diff holds the entries of the new archive that are new or changed, and the entry
 * {@value #REMOVED} with the names of the entries that the new archive no longer has, one a line.
 * Patching the old archive with the diff gives the entries of the new one.
 */
public class ZipDiffUtil {

  public static final String REMOVED = "META-INF/zipdiff-removed.txt";

  /**
   * Writes the diff from archive a to archive b to out and closes out. tmpDir is where temporary
   * files may go; none are needed.
   */
  public static void makeDiff(File a, File b, ZipOutputStream out, File tmpDir) throws IOException {
    ZipFile oldZip = null;
    ZipFile newZip = null;
    try {
      oldZip = new ZipFile(a);
      newZip = new ZipFile(b);
      Set names = new HashSet();
      for (Enumeration en = newZip.entries(); en.hasMoreElements();) {
        ZipEntry entry = (ZipEntry) en.nextElement();
        names.add(entry.getName());
        ZipEntry old = oldZip.getEntry(entry.getName());
        if (old == null || !sameContent(oldZip, old, newZip, entry)) {
          copy(newZip, entry, out);
        }
      }
      StringBuffer removed = new StringBuffer();
      for (Enumeration en = oldZip.entries(); en.hasMoreElements();) {
        String name = ((ZipEntry) en.nextElement()).getName();
        if (!names.contains(name)) {
          removed.append(name).append('\n');
        }
      }
      out.putNextEntry(new ZipEntry(REMOVED));
      out.write(removed.toString().getBytes("UTF-8"));
      out.closeEntry();
    }
    finally {
      ZipUtil.closeQuietly(oldZip);
      ZipUtil.closeQuietly(newZip);
      out.close();
    }
  }

  /**
   * Writes archive orig patched with diff to out.
   */
  public static void patch(File orig, File diff, File out) {
    ZipFile origZip = null;
    ZipFile diffZip = null;
    ZipOutputStream zos = null;
    try {
      origZip = new ZipFile(orig);
      diffZip = new ZipFile(diff);
      Set removed = readRemoved(diffZip);
      Set written = new HashSet();
      written.add(REMOVED);
      zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(out)));
      for (Enumeration en = origZip.entries(); en.hasMoreElements();) {
        ZipEntry entry = (ZipEntry) en.nextElement();
        if (removed.contains(entry.getName())) {
          continue;
        }
        ZipEntry changed = diffZip.getEntry(entry.getName());
        if (changed != null) {
          copy(diffZip, changed, zos);
        }
        else {
          copy(origZip, entry, zos);
        }
        written.add(entry.getName());
      }
      for (Enumeration en = diffZip.entries(); en.hasMoreElements();) {
        ZipEntry entry = (ZipEntry) en.nextElement();
        if (written.add(entry.getName())) {
          copy(diffZip, entry, zos);
        }
      }
      zos.close();
      zos = null;
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    finally {
      ZipUtil.closeQuietly(origZip);
      ZipUtil.closeQuietly(diffZip);
      IOUtils.closeQuietly(zos);
    }
  }

  private static Set readRemoved(ZipFile diff) throws IOException {
    Set result = new HashSet();
    ZipEntry entry = diff.getEntry(REMOVED);
    if (entry == null) {
      throw new IOException("Not a diff archive: " + diff.getName());
    }
    BufferedReader reader = new BufferedReader(new InputStreamReader(diff.getInputStream(entry), "UTF-8"));
    try {
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        if (line.length() > 0) {
          result.add(line);
        }
      }
    }
    finally {
      reader.close();
    }
    return result;
  }

  private static boolean sameContent(ZipFile zf1, ZipEntry e1, ZipFile zf2, ZipEntry e2) throws IOException {
    if (e1.isDirectory() || e2.isDirectory()) {
      return e1.isDirectory() == e2.isDirectory();
    }
    if (e1.getSize() != e2.getSize() || e1.getCrc() != e2.getCrc()) {
      return false;
    }
    return Arrays.equals(read(zf1, e1), read(zf2, e2));
  }

  private static byte[] read(ZipFile zf, ZipEntry entry) throws IOException {
    InputStream in = zf.getInputStream(entry);
    try {
      return IOUtils.toByteArray(in);
    }
    finally {
      in.close();
    }
  }

  private static void copy(ZipFile zf, ZipEntry entry, ZipOutputStream out) throws IOException {
    ZipEntry copy = new ZipEntry(entry.getName());
    if (entry.getTime() != -1) {
      copy.setTime(entry.getTime());
    }
    out.putNextEntry(copy);
    if (!entry.isDirectory()) {
      InputStream in = zf.getInputStream(entry);
      try {
        IOUtils.copy(in, out);
      }
      finally {
        in.close();
      }
    }
    out.closeEntry();
  }
}
