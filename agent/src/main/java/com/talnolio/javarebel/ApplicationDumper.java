package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.Map;

/**
 * A readable account of an application's state on this server, for support.
 */
public class ApplicationDumper {

  public static String dump(RebelApplication app) {
    StringBuffer sb = new StringBuffer("Application ").append(app.getId()).append('\n');
    Map info = ApplicationInfos.getInfo(app);
    for (Iterator it = info.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      if (!"versions".equals(e.getKey())) sb.append("  ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
    }
    for (Iterator it = app.getVersionIds().iterator(); it.hasNext();) {
      String verId = (String) it.next();
      sb.append("  version ").append(verId).append(": ").append(app.getVersionFile(verId)).append(' ')
          .append(app.getVersionInfo(verId)).append('\n');
    }
    return sb.toString();
  }
}
