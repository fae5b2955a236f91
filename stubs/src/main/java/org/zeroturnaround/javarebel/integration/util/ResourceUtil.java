/*
 * Stand-in for the host Java agent's SDK: wraps URLs found by a class loader as Resources.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.zeroturnaround.javarebel.Resource;

public class ResourceUtil {

  public static Resource asResource(final URL url) {
    if (url == null) {
      return null;
    }
    return new Resource() {
      public URL toURL() {
        return url;
      }
    };
  }

  public static Resource[] asResources(Enumeration urls) {
    List<Resource> result = new ArrayList<Resource>();
    while (urls.hasMoreElements()) {
      result.add(asResource((URL) urls.nextElement()));
    }
    return result.toArray(new Resource[result.size()]);
  }
}
