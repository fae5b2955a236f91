package com.talnolio.javarebel;

import com.talnolio.liverebel.util.LiveApplicationUtil;
import com.talnolio.liverebel.util.LiveRebelXml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.javarebel.ApplicationDeployer;
import org.zeroturnaround.javarebel.ApplicationIntegrationFactory;
import org.zeroturnaround.javarebel.HostIntegrationFactory;
import org.zeroturnaround.javarebel.ServerDeployer;
import org.zeroturnaround.zip.ZipUtil;

/**
 * One application: its versions (versions/<id>.<type> with versions/<id>.info) and settings
 * (application.properties) under data/apps/<id>, and where the server runs it, if it does.
 */
public class RebelApplication {

  private static final String EDIT_MODE = "editMode";
  private static final String UPDATED = "updated";
  private static final String CONTEXT_PATH = "contextPath";

  private final String id;
  private final File dir;
  private final ActivationHandler activation = new ActivationHandler(this);
  private final Properties settings = new Properties();
  private volatile File location;

  public RebelApplication(String id, File dir) {
    this.id = id;
    this.dir = dir;
    File file = getSettingsFile();
    if (file.isFile()) {
      try {
        InputStream in = new FileInputStream(file);
        try {
          settings.load(in);
        } finally {
          in.close();
        }
      } catch (IOException e) {
        throw new IllegalStateException("Could not read " + file + ": " + e.getMessage());
      }
    }
  }

  public String getId() {
    return id;
  }

  public ActivationHandler getActivation() {
    return activation;
  }

  private File getSettingsFile() {
    return new File(dir, "application.properties");
  }

  private File getVersionsDir() {
    return new File(dir, "versions");
  }

  private File getInfoFile(String verId) {
    return new File(getVersionsDir(), verId + ".info");
  }

  /**
   * Oldest first.
   */
  public List getVersionIds() {
    List result = new ArrayList();
    String[] names = getVersionsDir().list();
    for (int i = 0; names != null && i < names.length; i++) {
      if (names[i].endsWith(".info")) result.add(names[i].substring(0, names[i].length() - ".info".length()));
    }
    Collections.sort(result);
    return result;
  }

  /**
   * Null for an unknown version.
   */
  public VersionInfo getVersionInfo(String verId) {
    File file = verId == null ? null : getInfoFile(verId);
    try {
      return file != null && file.isFile() ? new VersionInfo(file) : null;
    } catch (IOException e) {
      throw new IllegalStateException("Could not read " + file + ": " + e.getMessage());
    }
  }

  /**
   * Null for an unknown version.
   */
  public File getVersionFile(String verId) {
    VersionInfo info = getVersionInfo(verId);
    return info == null ? null : new File(getVersionsDir(), verId + "." + info.getType());
  }

  void addVersion(String verId, File archive, VersionInfo info) throws IOException {
    info.setType(getType(archive));
    File file = new File(getVersionsDir(), verId + "." + info.getType());
    FileUtils.copyFile(archive, file);
    info.store(getInfoFile(verId));
    setUpdated();
  }

  /**
   * Keeps what the server runs at the location as a version that this server deployed.
   */
  void addVersionFromServer(String verId, File location) throws IOException {
    File archive = location;
    if (location.isDirectory()) {
      archive = TempFiles.create(id);
      ZipUtil.pack(location, archive);
    }
    try {
      Properties params = new Properties();
      params.put("added", new Long(System.currentTimeMillis()));
      params.put("serverDeployed", AgentInfo.getId());
      addVersion(verId, archive, new VersionInfo(params));
    } finally {
      if (archive != location) FileCleaner.delete(archive);
    }
  }

  private static String getType(File archive) throws IOException {
    ZipFile zip = new ZipFile(archive);
    try {
      if (hasEntryUnder(zip, "WEB-INF/")) return "war";
      if (zip.getEntry("META-INF/application.xml") != null) return "ear";
      return "jar";
    } finally {
      zip.close();
    }
  }

  private static boolean hasEntryUnder(ZipFile zip, String prefix) {
    for (Enumeration en = zip.entries(); en.hasMoreElements();) {
      if (((ZipEntry) en.nextElement()).getName().startsWith(prefix)) return true;
    }
    return false;
  }

  /**
   * The version the server runs: the one the deployed liverebel.xml names, or null.
   */
  public String getCurrentVersionId() {
    File location = this.location;
    LiveRebelXml xml = location == null ? null : ApplicationRegistry.readLiveRebelXml(location);
    return xml == null ? null : xml.getVersionId();
  }

  /**
   * Where the server runs the application (an exploded directory or an archive), or null.
   */
  public File getLocation() {
    return location;
  }

  void setLocation(File location) {
    this.location = location;
  }

  public void removeVersion(String verId) {
    if (getVersionInfo(verId) == null) {
      throw new IllegalArgumentException("Unknown version '" + verId + "' of application '" + id + "'.");
    }
    if (verId.equals(getCurrentVersionId())) {
      throw new IllegalArgumentException("Version '" + verId + "' of application '" + id + "' is running.");
    }
    FileCleaner.delete(getVersionFile(verId));
    FileCleaner.delete(getInfoFile(verId));
    setUpdated();
  }

  /**
   * Hands the version's archive to the server's deployer; the path defaults to one made of the
   * application's id. The server starts it in its own time, and the agent then reports it.
   */
  public void deploy(String verId, String path) throws Throwable {
    ServerDeployer deployer = HostIntegrationFactory.getInstance().getServerDeployer();
    if (deployer == null || !deployer.isDeploySupported()) {
      throw new IllegalStateException("The server does not support deploying.");
    }
    File file = getVersionFile(verId);
    if (file == null) {
      throw new IllegalArgumentException("Unknown version '" + verId + "' of application '" + id + "'.");
    }
    String contextPath = path != null ? path : LiveApplicationUtil.getDefaultContextPath(id);
    deployer.deploy(contextPath, file);
    settings.setProperty(CONTEXT_PATH, contextPath);
    setUpdated();
    ApplicationRegistry.refresh();
  }

  public String getContextPath() {
    return settings.getProperty(CONTEXT_PATH, location == null ? null : location.getName());
  }

  /**
   * The deployer the server registered for the application; one that refuses when there is none.
   */
  public ApplicationDeployer getDeployer() {
    File location = this.location;
    ApplicationDeployer deployer = location == null ? null : ApplicationIntegrationFactory.getInstance().getDeployer(location);
    if (deployer != null && deployer.isUndeploySupported()) {
      return deployer;
    }
    return new ApplicationDeployer() {
      public boolean isUndeploySupported() {
        return false;
      }

      public void undeploy() {
        throw new IllegalStateException("The server does not support undeploying application '" + id + "'.");
      }
    };
  }

  /**
   * Forgets the application and its versions; refused while the server runs it.
   */
  public void delete() throws IOException {
    if (location != null) {
      throw new IllegalStateException("Application '" + id + "' is deployed.");
    }
    FileUtils.deleteDirectory(dir);
    ApplicationRegistry.remove(this);
  }

  public boolean isEditMode() {
    return Boolean.valueOf(settings.getProperty(EDIT_MODE)).booleanValue();
  }

  void setEditMode(boolean editMode) {
    settings.setProperty(EDIT_MODE, String.valueOf(editMode));
    setUpdated();
  }

  /**
   * Leaves edit mode unless the deployed files were changed; those are kept as a new version by
   * finishing edit mode.
   */
  public void cancelEditMode() throws IOException {
    if (isEditMode() && !isDirty()) {
      setEditMode(false);
    }
  }

  /**
   * True when the files the server runs differ from the running version's archive.
   */
  public boolean isDirty() throws IOException {
    File location = this.location;
    File archive = getVersionFile(getCurrentVersionId());
    if (location == null || archive == null) return false;
    if (!location.isDirectory()) return !FileUtils.contentEquals(location, archive);
    return !ActivationHandler.getChanges(location, archive).isEmpty();
  }

  public long getUpdated() {
    return Long.parseLong(settings.getProperty(UPDATED, "0"));
  }

  void setUpdated() {
    settings.setProperty(UPDATED, String.valueOf(System.currentTimeMillis()));
    dir.mkdirs();
    try {
      OutputStream out = new FileOutputStream(getSettingsFile());
      try {
        settings.store(out, null);
      } finally {
        out.close();
      }
    } catch (IOException e) {
      throw new IllegalStateException("Could not write " + getSettingsFile() + ": " + e.getMessage());
    }
  }

  public String toString() {
    return "RebelApplication[" + id + ", " + location + "]";
  }
}
