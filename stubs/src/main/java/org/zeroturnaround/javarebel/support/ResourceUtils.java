/*
 * Stand-in for the host Java agent's SDK resource helpers.
 */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class ResourceUtils {

  /** The file or folder a file: URL names, or the archive of a jar:file: URL. */
  public static File getFile(URL url) {
    String s = url.toExternalForm();
    if (s.startsWith("jar:")) {
      int sep = s.indexOf("!/");
      s = s.substring(4, sep == -1 ? s.length() : sep);
    }
    try {
      return new File(new URI(s));
    } catch (URISyntaxException e) {
      return new File(url.getFile());
    }
  }
}
