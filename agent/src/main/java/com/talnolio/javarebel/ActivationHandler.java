package com.talnolio.javarebel;

import com.talnolio.liverebel.util.exec.Script;
import com.talnolio.liverebel.util.exec.ScriptEventType;
import com.talnolio.liverebel.util.exec.ScriptExecutionUtil;
import com.talnolio.liverebel.util.exec.UpdateScriptStore;
import com.talnolio.liverebel.util.exec.impl.ArchiveBasedUpdateScriptStore;
import com.talnolio.liverebel.util.LiveApplicationUtil;
import com.talnolio.liverebel.util.LiveRebelXml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Changes the version an application runs without restarting it (hot update): prepare checks and
 * runs the scripts before the update, activate writes the new version's changed files into the
 * deployed directory and has the host reload the changed classes, finish runs the scripts after
 * it. A failing step puts everything back by itself; undo puts back a prepared or activated
 * version. The update scripts are those of the new archive (liverebel/update-scripts/), run in the
 * deployed directory.
 */
public class ActivationHandler {

  private static final String CLASSES = "WEB-INF/classes/";
  private static final String CLASS = ".class";

  private final RebelApplication app;

  private String oldVersionId;
  private String newVersionId;
  private boolean activated;
  private UpdateScriptStore scripts;
  private final List eventsRun = new ArrayList();

  public ActivationHandler(RebelApplication app) {
    this.app = app;
  }

  public RebelApplication getApplication() {
    return app;
  }

  /**
   * Runs the INIT, CHECK and BEFORE_UPDATE scripts. params are the task's and are not needed.
   */
  public synchronized boolean prepare(String verId, ResultMap results, Map params) {
    if (newVersionId != null) {
      throw new IllegalStateException("Version '" + newVersionId + "' of application '" + app.getId() + "' is being activated.");
    }
    if (app.isEditMode()) {
      throw new IllegalStateException("Application '" + app.getId() + "' is in edit mode.");
    }
    File dir = app.getLocation();
    if (dir == null || !dir.isDirectory()) {
      throw new IllegalStateException("Application '" + app.getId() + "' is not deployed as a directory.");
    }
    File newArchive = app.getVersionFile(verId);
    if (newArchive == null) {
      throw new IllegalArgumentException("Unknown version '" + verId + "' of application '" + app.getId() + "'.");
    }
    oldVersionId = app.getCurrentVersionId();
    newVersionId = verId;
    scripts = new ArchiveBasedUpdateScriptStore(app.getVersionFile(oldVersionId), newArchive);
    runScripts(ScriptEventType.INIT, results);
    runScripts(ScriptEventType.CHECK, results);
    runScripts(ScriptEventType.BEFORE_UPDATE, results);
    if (!results.isOk()) {
      undo(results);
    }
    return results.isOk();
  }

  /**
   * Runs BLOCKED_BEFORE_UPDATE, changes the files and classes, then runs BLOCKED_AFTER_UPDATE.
   */
  public synchronized boolean activate(ResultMap results) {
    assumePrepared();
    runScripts(ScriptEventType.BLOCKED_BEFORE_UPDATE, results);
    if (results.isOk()) {
      activated = true;
      change(app.getVersionFile(oldVersionId), app.getVersionFile(newVersionId), results, false);
    }
    if (results.isOk()) {
      runScripts(ScriptEventType.BLOCKED_AFTER_UPDATE, results);
    }
    if (!results.isOk()) {
      undo(results);
    }
    return results.isOk();
  }

  /**
   * Runs AFTER_UPDATE, FINALLY and FINALLY_LOCAL; the new version stays whatever they report.
   */
  public synchronized void finish(ResultMap results) {
    assumePrepared();
    if (!activated) {
      throw new IllegalStateException("Version '" + newVersionId + "' of application '" + app.getId() + "' is not activated.");
    }
    runScripts(ScriptEventType.AFTER_UPDATE, results);
    execute(scripts.getScripts(ScriptEventType.FINALLY, false), results, false);
    execute(scripts.getScripts(ScriptEventType.FINALLY_LOCAL, false), results, false);
    reset();
  }

  /**
   * Puts the old version's files and classes back and runs the undo scripts of the scripts run,
   * last first. Failures here are critical. Nothing to do when no version is prepared.
   */
  public synchronized void undo(ResultMap results) {
    if (newVersionId == null) return;
    if (activated) {
      File oldArchive = app.getVersionFile(oldVersionId);
      if (oldArchive == null) {
        error(results, true, "Could not put back the files of application '" + app.getId() + "': the old version is not known.");
      } else {
        change(app.getVersionFile(newVersionId), oldArchive, results, true);
      }
    }
    for (int i = eventsRun.size() - 1; i >= 0; i--) {
      Collection undoScripts = scripts.getUndoScripts((ScriptEventType) eventsRun.get(i), false);
      execute(undoScripts, results, true);
    }
    reset();
  }

  private void assumePrepared() {
    if (newVersionId == null) {
      throw new IllegalStateException("No version of application '" + app.getId() + "' is prepared.");
    }
  }

  private void reset() {
    oldVersionId = newVersionId = null;
    activated = false;
    scripts = null;
    eventsRun.clear();
    app.setUpdated();
  }

  /**
   * Lets the deployed files be changed in place; finishEdit keeps them as a new version.
   */
  public synchronized void startEditMode() {
    if (newVersionId != null) {
      throw new IllegalStateException("Version '" + newVersionId + "' of application '" + app.getId() + "' is being activated.");
    }
    if (app.getLocation() == null) {
      throw new IllegalStateException("Application '" + app.getId() + "' is not deployed.");
    }
    app.setEditMode(true);
  }

  /**
   * Keeps the deployed files, with a liverebel.xml naming the new version, as that version.
   */
  public synchronized void finishEdit(String newVersionId) throws IOException {
    File dir = app.getLocation();
    if (!app.isEditMode()) {
      throw new IllegalStateException("Application '" + app.getId() + "' is not in edit mode.");
    }
    if (app.getVersionInfo(newVersionId) != null) {
      throw new IllegalArgumentException("Version '" + newVersionId + "' of application '" + app.getId() + "' already exists.");
    }
    if (dir == null || !dir.isDirectory()) {
      throw new IllegalStateException("Application '" + app.getId() + "' is not deployed as a directory.");
    }
    File xmlFile = LiveApplicationUtil.findLiveRebelXmlFile(dir);
    write(LiveApplicationUtil.toXml(new LiveRebelXml(app.getId(), newVersionId)), xmlFile != null ? xmlFile : new File(dir, LiveApplicationUtil.LIVEREBEL_XML));
    app.addVersionFromServer(newVersionId, dir);
    app.setEditMode(false);
  }

  private void runScripts(ScriptEventType event, ResultMap results) {
    if (!results.isOk()) return;
    eventsRun.add(event);
    execute(scripts.getScripts(event, false), results, false);
  }

  private void execute(Collection scriptList, ResultMap results, boolean critical) {
    for (Iterator it = scriptList.iterator(); it.hasNext();) {
      Script script = (Script) it.next();
      try {
        ScriptExecutionUtil.execute(app.getLocation(), script);
      } catch (Exception e) {
        error(results, critical, "Script " + script.getName() + " failed: " + e.getMessage());
        if (!critical) return;
      }
    }
  }

  private static void error(ResultMap results, boolean critical, String message) {
    if (critical) results.addCriticalError(message);
    else results.addError(message);
  }

  /**
   * Makes the deployed files those of archive to instead of archive from (null: none known) and
   * has the host reload the changed classes that were loaded from them.
   */
  private void change(File from, File to, ResultMap results, boolean critical) {
    File dir = app.getLocation();
    Reloader reloader = ReloaderFactory.getInstance();
    List classes = new ArrayList();
    try {
      Map fromEntries = from == null ? new HashMap() : getEntries(from);
      Map toEntries = getEntries(to);
      List changes = getChanges(fromEntries, toEntries);
      for (Iterator it = changes.iterator(); it.hasNext();) {
        String name = (String) it.next();
        if (name.endsWith(CLASS) && fromEntries.containsKey(name) && toEntries.containsKey(name)) {
          String path = name.startsWith(CLASSES) ? name.substring(CLASSES.length()) : name;
          Class[] loaded = reloader.getLoadedClasses(path.substring(0, path.length() - CLASS.length()).replace('/', '.'));
          for (int i = 0; i < loaded.length; i++) {
            if (isLoadedFrom(loaded[i], dir)) {
              // the host reloads a class whose file changed since its first check: check before
              reloader.checkAndReload(loaded[i]);
              classes.add(loaded[i]);
            }
          }
        }
      }
      ZipFile zip = new ZipFile(to);
      try {
        for (Iterator it = changes.iterator(); it.hasNext();) {
          String name = (String) it.next();
          if (zip.getEntry(name) == null) {
            FileCleaner.delete(new File(dir, name));
          } else {
            write(ZipUtil.unpackEntry(zip, name), new File(dir, name));
          }
        }
      } finally {
        zip.close();
      }
    } catch (IOException e) {
      error(results, critical, "Could not change the files of application '" + app.getId() + "': " + e.getMessage());
      return;
    }
    for (Iterator it = classes.iterator(); it.hasNext();) {
      Class klass = (Class) it.next();
      if (!reloader.checkAndReload(klass)) {
        error(results, critical, "Could not reload class " + klass.getName() + ".");
      }
    }
  }

  private static boolean isLoadedFrom(Class klass, File dir) {
    try {
      String location = new File(klass.getProtectionDomain().getCodeSource().getLocation().toURI()).getCanonicalPath();
      // a copy that an undeployed application's class loader left behind finds no class file
      return location.startsWith(dir.getCanonicalPath())
          && klass.getClassLoader().getResource(klass.getName().replace('.', '/') + CLASS) != null;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The files of archive (or directory) to that are new or differ from those of from, and those
   * only from has.
   */
  static List getChanges(Map from, Map to) {
    List result = new ArrayList();
    for (Iterator it = to.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      if (!e.getValue().equals(from.get(e.getKey()))) result.add(e.getKey());
    }
    for (Iterator it = from.keySet().iterator(); it.hasNext();) {
      Object name = it.next();
      if (!to.containsKey(name)) result.add(name);
    }
    return result;
  }

  /**
   * The files the archive has that the directory lacks or has otherwise; the directory's other
   * files (the server may add its own) do not count.
   */
  static List getChanges(File dir, File archive) throws IOException {
    List result = new ArrayList();
    Map entries = getEntries(archive);
    for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      File file = new File(dir, (String) e.getKey());
      if (!file.isFile() || FileUtils.checksumCRC32(file) != ((Long) e.getValue()).longValue()) result.add(e.getKey());
    }
    return result;
  }

  /**
   * Entry name to CRC, files only.
   */
  private static Map getEntries(File archive) throws IOException {
    Map result = new HashMap();
    ZipFile zip = new ZipFile(archive);
    try {
      for (Enumeration en = zip.entries(); en.hasMoreElements();) {
        ZipEntry entry = (ZipEntry) en.nextElement();
        if (!entry.isDirectory()) result.put(entry.getName(), new Long(entry.getCrc()));
      }
    } finally {
      zip.close();
    }
    return result;
  }

  private static void write(byte[] bytes, File file) throws IOException {
    file.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(file);
    try {
      out.write(bytes);
    } finally {
      out.close();
    }
  }
}
