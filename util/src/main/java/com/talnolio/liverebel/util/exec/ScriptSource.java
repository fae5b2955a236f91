package com.talnolio.liverebel.util.exec;

import java.io.File;
import java.io.IOException;

/**
 * Where the text of a Script comes from.
 */
public interface ScriptSource {

  String getSource() throws IOException;

  /**
   * Writes the script into the given file.
   * 
   * @return false when the source has no script to write
   */
  boolean fillFile(File file) throws IOException;

  boolean isValidSource();
}
