package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An application as the Command Center reads it (bus.task.ApplicationInfo).
 */
public class ApplicationInfos {

  public static Map getInfo(ActivationHandler handler) {
    return getInfo(handler.getApplication());
  }

  public static Map getInfo(RebelApplication app) {
    Map result = new LinkedHashMap();
    result.put("id", app.getId());
    List versions = new ArrayList();
    String type = null;
    for (Iterator it = app.getVersionIds().iterator(); it.hasNext();) {
      String verId = (String) it.next();
      VersionInfo info = app.getVersionInfo(verId);
      versions.add(info.toMap(verId));
      type = info.getType();
    }
    result.put("type", type);
    result.put("versions", versions);
    result.put("activeVersion", app.getCurrentVersionId());
    result.put("updated", new Long(app.getUpdated()));
    File location = app.getLocation();
    result.put("running", Boolean.valueOf(location != null));
    try {
      result.put("dirty", Boolean.valueOf(app.isEditMode() && app.isDirty()));
    } catch (IOException e) {
      result.put("dirty", Boolean.TRUE);
    }
    result.put("contextPath", app.getContextPath());
    result.put("urls", new ArrayList());
    result.put("undeploySupported", Boolean.valueOf(app.getDeployer().isUndeploySupported()));
    result.put("editMode", Boolean.valueOf(app.isEditMode()));
    result.put("localPath", location == null ? null : location.getAbsolutePath());
    return result;
  }
}
