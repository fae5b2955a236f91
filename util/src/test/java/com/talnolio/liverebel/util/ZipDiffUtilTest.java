package com.talnolio.liverebel.util;

import static org.junit.Assert.*;
import static org.zeroturnaround.zip.ZipUtilTest.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.zip.ZipUtil;

public class ZipDiffUtilTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void patchingTheOldArchiveWithTheDiffGivesTheNewOne() throws Exception {
    File old = zip(tmp.newFile("old.zip"), "same.txt", "same", "changed.txt", "v1", "removed.txt", "gone");
    File changed = zip(tmp.newFile("new.zip"), "same.txt", "same", "changed.txt", "v2", "added.txt", "new");
    File diff = tmp.newFile("diff.zip");
    ZipDiffUtil.makeDiff(old, changed, new ZipOutputStream(new FileOutputStream(diff)), tmp.getRoot());

    assertFalse("unchanged entries stay out of the diff", ZipUtil.containsEntry(diff, "same.txt"));
    assertEquals("removed.txt\n", new String(ZipUtil.unpackEntry(diff, ZipDiffUtil.REMOVED), "UTF-8"));

    File patched = tmp.newFile("patched.zip");
    ZipDiffUtil.patch(old, diff, patched);
    assertEquals("same", new String(ZipUtil.unpackEntry(patched, "same.txt"), "UTF-8"));
    assertEquals("v2", new String(ZipUtil.unpackEntry(patched, "changed.txt"), "UTF-8"));
    assertEquals("new", new String(ZipUtil.unpackEntry(patched, "added.txt"), "UTF-8"));
    assertFalse(ZipUtil.containsEntry(patched, "removed.txt"));
    assertFalse(ZipUtil.containsEntry(patched, ZipDiffUtil.REMOVED));
  }

  @Test(expected = RuntimeException.class)
  public void anArchiveThatIsNoDiffIsRefused() throws Exception {
    File old = zip(tmp.newFile("old.zip"), "a.txt", "a");
    ZipDiffUtil.patch(old, zip(tmp.newFile("plain.zip"), "b.txt", "b"), tmp.newFile("out.zip"));
  }
}
