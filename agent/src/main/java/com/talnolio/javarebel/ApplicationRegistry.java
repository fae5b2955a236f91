package com.talnolio.javarebel;

import com.talnolio.liverebel.common.remote.commands.TaskConflict;
import com.talnolio.liverebel.common.util.AgentFileUtil;
import com.talnolio.liverebel.util.LiveApplicationUtil;
import com.talnolio.liverebel.util.LiveRebelXml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.zeroturnaround.javarebel.ApplicationIntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * The applications the agent knows: those whose versions it keeps under data/apps/<id> of the agent
 * home, and those the server runs (registered with the host) that name themselves in a
 * liverebel.xml.
 */
public class ApplicationRegistry {

  private static final Logger log = LoggerFactory.getInstance().prefix("LiveRebel: ");

  private static Map applications;

  private static Map runningVersions = new HashMap(); // location -> version id, as last seen

  public static synchronized RebelApplication findApplication(String appId) {
    refresh();
    return (RebelApplication) getApplications().get(appId);
  }

  public static synchronized String[] getApplicationIds() {
    refresh();
    return (String[]) getApplications().keySet().toArray(new String[0]);
  }

  private static Map getApplications() {
    if (applications == null) {
      applications = new TreeMap();
      File[] dirs = getAppsDir().listFiles();
      for (int i = 0; dirs != null && i < dirs.length; i++) {
        if (dirs[i].isDirectory()) {
          applications.put(dirs[i].getName(), new RebelApplication(dirs[i].getName(), dirs[i]));
        }
      }
    }
    return applications;
  }

  static File getAppsDir() {
    return new File(AgentFileUtil.getDataDir(), "apps");
  }

  private static RebelApplication getOrCreate(String appId) {
    RebelApplication app = (RebelApplication) getApplications().get(appId);
    if (app == null) {
      app = new RebelApplication(appId, new File(getAppsDir(), appId));
      applications.put(appId, app);
    }
    return app;
  }

  static synchronized void remove(RebelApplication app) {
    getApplications().remove(app.getId());
  }

  /**
   * Keeps the archive as the version its liverebel.xml names.
   */
  public static synchronized LiveRebelXml readArchive(File file, VersionInfo versionInfo) throws IOException {
    LiveRebelXml xml = LiveApplicationUtil.findLiveRebelXml(file);
    if (xml == null || xml.getApplicationId() == null || xml.getVersionId() == null) {
      throw new TaskConflict("The archive names no application and version in a liverebel.xml.");
    }
    getOrCreate(xml.getApplicationId()).addVersion(xml.getVersionId(), file, versionInfo);
    return xml;
  }

  /**
   * Matches what the server runs to the applications: a location that starts (or starts another
   * version) is reported to the Command Center. An application the agent has no copy of is kept
   * as a version taken from this server.
   */
  public static synchronized void refresh() {
    File[] locations = ApplicationIntegrationFactory.getInstance().getApplications();
    for (int i = 0; locations != null && i < locations.length; i++) {
      File location = locations[i];
      LiveRebelXml xml = location.exists() ? readLiveRebelXml(location) : null;
      String versionId = xml == null ? null : xml.getVersionId();
      String seen = (String) runningVersions.put(location, versionId);
      if (xml == null || xml.getApplicationId() == null || versionId == null || versionId.equals(seen)) {
        continue;
      }
      try {
        RebelApplication app = getOrCreate(xml.getApplicationId());
        app.setLocation(location);
        if (app.getVersionFile(versionId) == null) {
          app.addVersionFromServer(versionId, location);
        }
        AgentRemotePushing.fire("onApplicationStart", ApplicationInfos.getInfo(app));
      } catch (Exception e) {
        runningVersions.put(location, seen);
        log.error(e);
      }
    }
    for (Iterator it = getApplications().values().iterator(); it.hasNext();) {
      RebelApplication app = (RebelApplication) it.next();
      if (app.getLocation() != null && !app.getLocation().exists()) {
        runningVersions.remove(app.getLocation());
        app.setLocation(null);
        AgentRemotePushing.fire("onApplicationUpdate", ApplicationInfos.getInfo(app));
      }
    }
  }

  /**
   * From an exploded directory or an archive; null when there is none.
   */
  static LiveRebelXml readLiveRebelXml(File location) {
    try {
      if (!location.isDirectory()) {
        return LiveApplicationUtil.findLiveRebelXml(location);
      }
      File file = LiveApplicationUtil.findLiveRebelXmlFile(location);
      if (file != null) {
        InputStream in = new FileInputStream(file);
        try {
          return LiveApplicationUtil.parse(StreamUtils.readBytes(in));
        } finally {
          in.close();
        }
      }
    } catch (Exception e) {
      log.error(e);
    }
    return null;
  }
}
