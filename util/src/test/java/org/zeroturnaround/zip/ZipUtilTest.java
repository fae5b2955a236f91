package org.zeroturnaround.zip;

import static org.junit.Assert.*;

import com.talnolio.liverebel.util.ZipEntriesCheckSumCalculator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes a zip of the given name and content pairs with java.util.zip alone.
   */
  public static File zip(File file, String... namesAndContents) throws IOException {
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
    for (int i = 0; i < namesAndContents.length; i += 2) {
      out.putNextEntry(new ZipEntry(namesAndContents[i]));
      out.write(namesAndContents[i + 1].getBytes("UTF-8"));
      out.closeEntry();
    }
    out.close();
    return file;
  }

  private static List<String> names(InputStream zip) {
    final List<String> names = new ArrayList<String>();
    ZipUtil.iterate(zip, new ZipEntryCallback() {
      public void process(InputStream in, ZipEntry zipEntry) {
        names.add(zipEntry.getName());
      }
    });
    return names;
  }

  @Test
  public void packsAndUnpacksWithNameMapper() throws Exception {
    File dir = tmp.newFolder("dir");
    FileUtils.writeStringToFile(new File(dir, "a.txt"), "a", "UTF-8");
    FileUtils.writeStringToFile(new File(dir, "sub/b.txt"), "b", "UTF-8");
    File zip = new File(tmp.getRoot(), "dir.zip");
    ZipUtil.pack(dir, zip);
    List<String> names = names(new FileInputStream(zip));
    assertTrue(names.containsAll(Arrays.asList("a.txt", "sub/", "sub/b.txt")));

    File out = tmp.newFolder("out");
    ZipUtil.unpack(new FileInputStream(zip), out, new NameMapper() {
      public String map(String name) {
        return name.startsWith("sub/") ? "moved/" + name.substring(4) : null;
      }
    });
    assertEquals("b", FileUtils.readFileToString(new File(out, "moved/b.txt"), "UTF-8"));
    assertFalse(new File(out, "a.txt").exists());

    File all = tmp.newFolder("all");
    ZipUtil.unpack(new FileInputStream(zip), all);
    assertEquals("a", FileUtils.readFileToString(new File(all, "a.txt"), "UTF-8"));

    assertEquals(Arrays.asList("a.txt"), names(new ByteArrayInputStream(ZipUtil.packEntry(new File(dir, "a.txt")))));
  }

  @Test
  public void readsEntries() throws Exception {
    File zip = zip(tmp.newFile("a.zip"), "x/a", "a", "b", "b");
    assertArrayEquals("a".getBytes(), ZipUtil.unpackEntry(zip, "x/a"));
    assertNull(ZipUtil.unpackEntry(zip, "missing"));
    assertTrue(ZipUtil.containsEntry(zip, "b"));
    assertFalse(ZipUtil.containsEntry(zip, "x"));

    File file = new File(tmp.getRoot(), "a.out");
    assertTrue(ZipUtil.unpackEntry(zip, "x/a", file));
    assertEquals("a", FileUtils.readFileToString(file, "UTF-8"));
    assertFalse(ZipUtil.unpackEntry(zip, "missing", new File(tmp.getRoot(), "none")));
    assertFalse(new File(tmp.getRoot(), "none").exists());

    ZipEntriesCheckSumCalculator md5 = new ZipEntriesCheckSumCalculator();
    ZipUtil.iterate(zip, md5);
    assertEquals("0cc175b9c0f1b6a831c399e269772661", md5.getChecksumsByEntryName().get("x/a"));
  }

  @Test
  public void comparesEntries() throws Exception {
    File zip1 = zip(tmp.newFile("1.zip"), "a", "same", "b", "one");
    File zip2 = zip(tmp.newFile("2.zip"), "c", "same", "b", "two");
    assertTrue(ZipUtil.entryEquals(zip1, zip2, "a", "c"));
    assertFalse(ZipUtil.entryEquals(zip1, zip2, "b", "b"));
    assertFalse(ZipUtil.entryEquals(zip1, zip2, "a", "missing"));
    ZipFile zf1 = new ZipFile(zip1), zf2 = new ZipFile(zip2);
    try {
      assertTrue(ZipUtil.entryEquals(zf1, zf2, "a", "c"));
      assertFalse(ZipUtil.entryEquals(zf1, zf2, "b", "b"));
    } finally {
      ZipUtil.closeQuietly(zf1);
      ZipUtil.closeQuietly(zf2);
    }
  }

  @Test
  public void replacesAndAddsEntries() throws Exception {
    File zip = zip(tmp.newFile("a.zip"), "a", "old", "b", "b");
    File dest = new File(tmp.getRoot(), "dest.zip");
    assertTrue(ZipUtil.replaceEntry(zip, "a", "new".getBytes(), dest));
    assertArrayEquals("new".getBytes(), ZipUtil.unpackEntry(dest, "a"));
    assertArrayEquals("b".getBytes(), ZipUtil.unpackEntry(dest, "b"));
    assertArrayEquals("old".getBytes(), ZipUtil.unpackEntry(zip, "a"));

    assertFalse(ZipUtil.replaceEntry(zip, "c", "c".getBytes(), dest));
    assertFalse(ZipUtil.containsEntry(dest, "c"));

    ZipUtil.addEntry(zip, "c", "c".getBytes(), dest);
    assertArrayEquals("c".getBytes(), ZipUtil.unpackEntry(dest, "c"));
    ZipUtil.addEntry(zip, "a", "added".getBytes(), dest);
    assertArrayEquals("added".getBytes(), ZipUtil.unpackEntry(dest, "a"));
    assertEquals(Arrays.asList("a", "b"), names(new FileInputStream(dest)));
  }
}
