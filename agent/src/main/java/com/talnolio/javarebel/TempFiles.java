package com.talnolio.javarebel;

import com.talnolio.liverebel.common.util.AgentFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Temporary files of the agent, in data/tmp of the agent home.
 */
public class TempFiles {

  /**
   * The directory itself, where archive diffs may put their own temporary files.
   */
  public static final File dir = new File(AgentFileUtil.getDataDir(), "tmp");

  /**
   * A new empty file whose name starts with the given one; the caller deletes it.
   */
  public static File create(String name) {
    try {
      dir.mkdirs();
      return File.createTempFile(name + "-", ".tmp", dir);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
