package org.zeroturnaround.zip;

import com.talnolio.javarebel.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.zeroturnaround.zip.transform.ZipEntrySourceZipEntryTransformer;
import org.zeroturnaround.zip.transform.ZipEntryTransformer;

/**
 * Zip helpers on java.util.zip. An I/O failure is rethrown as UncheckedIOException. Entry names
 * use '/' as the separator.
 */
public final class ZipUtil {

  private static final NameMapper IDENTITY = new NameMapper() {
    public String map(String name) {
      return name;
    }
  };

  private ZipUtil() {
  }

  // ITERATE

  /**
   * Reads the zip from the stream, which is left open.
   */
  public static void iterate(InputStream is, ZipEntryCallback action) {
    try {
      ZipInputStream in = new ZipInputStream(new BufferedInputStream(is));
      ZipEntry entry;
      while ((entry = in.getNextEntry()) != null) {
        action.process(in, entry);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static void iterate(File zip, ZipEntryCallback action) {
    ZipFile zf = open(zip);
    try {
      for (Enumeration en = zf.entries(); en.hasMoreElements();) {
        ZipEntry entry = (ZipEntry) en.nextElement();
        InputStream in = zf.getInputStream(entry);
        try {
          action.process(in, entry);
        } finally {
          StreamUtils.closeQuietly(in);
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } finally {
      closeQuietly(zf);
    }
  }

  // UNPACK

  public static void unpack(InputStream is, File outputDir) {
    unpack(is, outputDir, IDENTITY);
  }

  /**
   * Each entry is written to outputDir under the name the mapper gives; entries mapped to null are
   * skipped.
   */
  public static void unpack(InputStream is, final File outputDir, final NameMapper mapper) {
    iterate(is, new ZipEntryCallback() {
      public void process(InputStream in, ZipEntry entry) throws IOException {
        String name = mapper.map(entry.getName());
        if (name == null) {
          return;
        }
        File file = new File(outputDir, name);
        if (entry.isDirectory()) {
          file.mkdirs();
        } else {
          file.getParentFile().mkdirs();
          FileUtil.copy(in, file);
        }
      }
    });
  }

  public static boolean containsEntry(File zip, String name) {
    ZipFile zf = open(zip);
    try {
      return zf.getEntry(name) != null;
    } finally {
      closeQuietly(zf);
    }
  }

  /**
   * @return the entry's contents, or null when the zip has no such entry.
   */
  public static byte[] unpackEntry(File zip, String name) {
    ZipFile zf = open(zip);
    try {
      return unpackEntry(zf, name);
    } finally {
      closeQuietly(zf);
    }
  }

  /**
   * @return the entry's contents, or null when the zip has no such entry.
   */
  public static byte[] unpackEntry(ZipFile zf, String name) {
    try {
      ZipEntry entry = zf.getEntry(name);
      if (entry == null) {
        return null;
      }
      InputStream in = zf.getInputStream(entry);
      try {
        return StreamUtils.readBytes(in);
      } finally {
        StreamUtils.closeQuietly(in);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * @return false when the zip has no such entry, and the file is not written.
   */
  public static boolean unpackEntry(File zip, String name, File file) {
    ZipFile zf = open(zip);
    try {
      ZipEntry entry = zf.getEntry(name);
      if (entry == null) {
        return false;
      }
      InputStream in = zf.getInputStream(entry);
      try {
        FileUtil.copy(in, file);
      } finally {
        StreamUtils.closeQuietly(in);
      }
      return true;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } finally {
      closeQuietly(zf);
    }
  }

  /**
   * Compares the contents of two entries; two missing entries are equal.
   */
  public static boolean entryEquals(File f1, File f2, String path1, String path2) {
    return Arrays.equals(unpackEntry(f1, path1), unpackEntry(f2, path2));
  }

  public static boolean entryEquals(ZipFile zf1, ZipFile zf2, String path1, String path2) {
    return Arrays.equals(unpackEntry(zf1, path1), unpackEntry(zf2, path2));
  }

  // PACK

  /**
   * Packs the files and folders under rootDir into zip, with paths relative to rootDir.
   */
  public static void pack(File rootDir, File zip) {
    ZipOutputStream out = null;
    try {
      out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
      pack(rootDir, out, "");
      out.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } finally {
      StreamUtils.closeQuietly(out);
    }
  }

  private static void pack(File dir, ZipOutputStream out, String pathPrefix) throws IOException {
    File[] files = dir.listFiles();
    if (files == null) {
      throw new IOException("Not a directory: " + dir);
    }
    for (int i = 0; i < files.length; i++) {
      String path = pathPrefix + files[i].getName();
      if (files[i].isDirectory()) {
        out.putNextEntry(new ZipEntry(path + "/"));
        out.closeEntry();
        pack(files[i], out, path + "/");
      } else {
        addEntry(new FileSource(path, files[i]), out);
      }
    }
  }

  /**
   * @return a zip holding the file as its only entry, named as the file.
   */
  public static byte[] packEntry(File file) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      ZipOutputStream out = new ZipOutputStream(bos);
      addEntry(new FileSource(file.getName(), file), out);
      out.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return bos.toByteArray();
  }

  // CHANGE

  /**
   * Writes a copy of zip to destZip with the entry path added, or replaced if zip has it.
   */
  public static void addEntry(File zip, String path, byte[] bytes, File destZip) {
    replaceEntry(zip, new ByteSource(path, bytes), destZip, true);
  }

  /**
   * Writes a copy of zip to destZip with the entry path replaced.
   * 
   * @return false when zip has no such entry; destZip is then an unchanged copy.
   */
  public static boolean replaceEntry(File zip, String path, byte[] bytes, File destZip) {
    return replaceEntry(zip, new ByteSource(path, bytes), destZip, false);
  }

  /**
   * Copies zip to destZip with the source's entry in place of the one of the same path, or at the
   * end if zip has no such entry and addMissing is set.
   * 
   * @return whether zip had the entry.
   */
  private static boolean replaceEntry(File zip, ZipEntrySource source, File destZip, boolean addMissing) {
    ZipEntryTransformer transformer = new ZipEntrySourceZipEntryTransformer(source);
    ZipFile zf = open(zip);
    ZipOutputStream out = null;
    try {
      out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destZip)));
      boolean found = false;
      for (Enumeration en = zf.entries(); en.hasMoreElements();) {
        ZipEntry entry = (ZipEntry) en.nextElement();
        InputStream in = zf.getInputStream(entry);
        try {
          if (entry.getName().equals(source.getPath())) {
            found = true;
            transformer.transform(in, entry, out);
          } else {
            // A new header, since the compressed size of the old one need not match.
            ZipEntry copy = new ZipEntry(entry.getName());
            copy.setTime(entry.getTime());
            out.putNextEntry(copy);
            StreamUtils.copy(in, out);
            out.closeEntry();
          }
        } finally {
          StreamUtils.closeQuietly(in);
        }
      }
      if (!found && addMissing) {
        addEntry(source, out);
      }
      out.close();
      return found;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } finally {
      StreamUtils.closeQuietly(out);
      closeQuietly(zf);
    }
  }

  /**
   * The transformer writes its source whatever entry it is given.
   */
  private static void addEntry(ZipEntrySource source, ZipOutputStream out) throws IOException {
    new ZipEntrySourceZipEntryTransformer(source).transform(null, null, out);
  }

  // CLOSE

  private static ZipFile open(File zip) {
    try {
      return new ZipFile(zip);
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot open " + zip, e);
    }
  }

  /**
   * Closes the zip file, if any, and ignores a failure to close.
   */
  public static void closeQuietly(ZipFile zf) {
    StreamUtils.closeQuietly(zf);
  }
}
