package com.talnolio.liverebel.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

/**
 * Helps with paths that are run as commands, which Runtime.exec splits at spaces.
 */
public class SpaceUtil {

  /**
   * Creates a new empty file named after name (base name, a unique part, its extension) in dir,
   * or in the default temporary directory when dir is null or its path has a space.
   */
  public static File createTempFile(File dir, String name) throws IOException {
    if (dir != null && dir.getAbsolutePath().indexOf(' ') >= 0) {
      dir = null;
    }
    String extension = FilenameUtils.getExtension(name);
    return File.createTempFile(FilenameUtils.getBaseName(name) + "-", extension.length() == 0 ? null : "." + extension, dir);
  }
}
