package com.talnolio.javarebel;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Deletes files and directories.
 */
public class FileCleaner {

  /**
   * Deletes the file or directory tree, if any, and ignores failures.
   */
  public static void deleteQuietly(File file) {
    FileUtils.deleteQuietly(file);
  }

  /**
   * Deletes the file or directory tree, if any; tells whether nothing is left of it.
   */
  public static boolean delete(File file) {
    return file == null || FileUtils.deleteQuietly(file) || !file.exists();
  }
}
