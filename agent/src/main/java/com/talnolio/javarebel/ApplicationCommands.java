/*
 * Each public handler reads string parameters from the task, checks that the required ones are
 * present, looks the application up in ApplicationRegistry, hands the change to the
 * RebelApplication and returns a fresh info snapshot from ApplicationInfos. Argument and state
 * exceptions from the application are rethrown as TaskConflict carrying only their message.
 * Archive transfer works through temporary files: download may build a zip diff between two stored
 * versions, and upload saves the connection's response, optionally patches it against the current
 * version, and reads it in. DownloadTracker writes through the log field shared here.
 */
package com.talnolio.javarebel;

import com.talnolio.liverebel.common.remote.commands.TaskConflict;
import com.talnolio.liverebel.common.remote.commands.Task;
import com.talnolio.liverebel.common.remote.IRemoteSession;
import com.talnolio.liverebel.util.LiveRebelXml;
import com.talnolio.liverebel.util.ZipDiffUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Remote command handlers for applications known to ApplicationRegistry. Missing parameters and
 * unknown applications are reported as TaskConflict.
 */
class ApplicationCommands {

  /**
   * Package-visible so DownloadTracker can write through the same prefixed logger.
   */
  static final Logger log = LoggerFactory.getInstance().prefix("LiveRebel: ");

  /**
   * Builds one info entry per registered id. If any id can no longer be found, the whole call
   * fails with TaskConflict.
   */
  public static Object getApplications() {
    // An empty id array yields an empty list.
    List list = new ArrayList();
    String[] ids = ApplicationRegistry.getApplicationIds();
    for (int i = 0; i < ids.length; i++) {
      list.add(getApplicationInfo(ids[i]));
    }

    return list;
  }

  /**
   * A missing appId is rejected here; an unknown one is rejected in getApplicationInfo.
   */
  public static Object getApplication(Task task) {
    String appId = (String) task.params.get("appId");

    if(appId == null) {
      throw new TaskConflict("Application must be provided.");
    }

    return getApplicationInfo(appId);
  }

  /**
   * Shared lookup used by getApplications, getApplication and uploadInternal; it never returns
   * null.
   */
  private static Object getApplicationInfo(String appId) {
    RebelApplication app = ApplicationRegistry.findApplication(appId);

    if(app == null) {
      throw new TaskConflict("Unknown application '" + appId + "'.");
    }

    return ApplicationInfos.getInfo(app);
  }
  
  /**
   * IllegalArgumentException and IllegalStateException from the dumper are rethrown as
   * TaskConflict, keeping only the message.
   */
  public static String dumpApplication(Task task) {
    String appId = (String) task.params.get("appId");
    
    if(appId == null) {
      throw new TaskConflict("Application must be provided.");
    }
    
    RebelApplication app = ApplicationRegistry.findApplication(appId);
    if(app == null) {
      throw new TaskConflict("Unknown application '" + appId + "'.");
    }
    
    try {
	    return ApplicationDumper.dump(app);
    }
    catch (IllegalArgumentException e) {
      throw new TaskConflict(e.getMessage());
    }
    catch (IllegalStateException e) {
      throw new TaskConflict(e.getMessage());
    }
  }

  /**
   * Returns the stored archive for verId or, when diffFrom is given, a new temporary zip holding
   * the difference from the diffFrom version to verId. Checks run in order: appId, verId,
   * application, target version, base version, and the first failure becomes a TaskConflict.
   */
  public static File download(Task task) {
    String appId = (String) task.params.get("appId");
    String verId = (String) task.params.get("verId");
    String diffId = (String) task.params.get("diffFrom");

    if(appId == null) {
      throw new TaskConflict("Application id must be provided.");
    } else if(verId == null) {
      throw new TaskConflict("Application version must be provided.");
    } 

    RebelApplication app = ApplicationRegistry.findApplication(appId);

    if(app == null) {
      throw new TaskConflict("Unknown application '" + appId + "' for downloading (version '" + verId + "').");
    }

    File source = app.getVersionFile(verId);
    if (source == null) {
      throw new TaskConflict("Unknown application '" + appId + "' version '" + verId + "' for downloading.");
    }

    // Without diffFrom the stored file itself is returned, not a copy.
    if (diffId == null) return source;

    File diff1 = app.getVersionFile(diffId);
    if (diff1 == null) {
      throw new TaskConflict("Unknown application '" + appId + "' diffFrom version '" + diffId + "' for downloading.");
    }

    // The name prefix is built from the ids, so app shop and version 2 give shop-2-diff.
    File diff2 = TempFiles.create(appId + "-" + verId + "-diff");

    try {
      // The diffFrom archive is passed first and the requested version second.
      ZipDiffUtil.makeDiff(diff1, source, new ZipOutputStream(new FileOutputStream(diff2.getAbsolutePath())), TempFiles.dir);
    } catch (Exception e) {
      // Any failure of the diff, checked or unchecked, is reported as a TaskConflict naming both
      // versions.
      throw new TaskConflict("Unable to create a diff of archives of " + appId + " from " + diffId + " to " + verId);
    }
    return diff2;
  }

  /**
   * Streams the task's get URL into a temporary file, timing it with a DownloadTracker, then reads
   * the archive in. With diff set to true the download is a patch, which is first applied to the
   * application's current version.
   */
  public static Object upload(Task task, IRemoteSession context) throws Exception {
    VersionInfo versionInfo = new VersionInfo(task.params);
    boolean diff = BooleanParams.toBoolean(task.params.get("diff"));
    String applicationId = (String) task.params.get("applicationId");
    File file = null;
    DownloadTracker tracker = null;
    try {
      file = TempFiles.create("upload");
      tracker = new DownloadTracker(file);
      log.log("Saving response to '" + file + "'...");
      // Timing starts before the stream is opened and the request made, so the stats include that
      // time.
      tracker.start();
      BufferedOutputStream os = null;
      try {
        os = new BufferedOutputStream(new FileOutputStream(file));
        context.getConnection().get(task.getUrlFor("get"), task.getReturnParams(), os);
      }
      finally {
        StreamUtils.close(os);
      }
      // Logged only after the stream is closed, so the size in the stats is final.
      DownloadTracker.logTo(tracker, (diff ? "Diff " : "") + "response saved to file '" + file + "'.");

      if (diff) {
        // The variable now points at the patched file, so the finally below deletes that;
        // handleDiffUpload deletes the downloaded patch itself.
        file = handleDiffUpload(applicationId, versionInfo, file);
      }

      return uploadInternal(versionInfo, file);
    }
    catch (Exception e) {
      if (tracker != null) {
        DownloadTracker.echoTo(tracker, "Saving response failed", e);
      }
      throw e;
    } finally {
      FileCleaner.delete(file);
    }
  }

  /**
   * Applies the downloaded patch to the file of the application's current version and returns the
   * new temporary archive. The patch file is deleted whether or not patching succeeds; on a
   * RuntimeException the partial target is deleted too and a TaskConflict is thrown.
   */
  private static File handleDiffUpload(String applicationId, VersionInfo versionInfo, File file) {
    RebelApplication app = ApplicationRegistry.findApplication(applicationId);
    if (app == null) throw new TaskConflict("Unknown application received.");
    File source = app.getVersionFile(app.getCurrentVersionId());
    File target = TempFiles.create("upload");
    try {
      try {
        ZipDiffUtil.patch(source, file, target);
      } catch (RuntimeException e) {
        log.error(e);
        FileCleaner.delete(target);
        throw new TaskConflict("Unable to make a zip patch! AppId = " + applicationId + ", versionInfo = " + versionInfo);
      }
    } finally {
      FileCleaner.delete(file);
    }
    return target;
  }

  /**
   * Rejects a missing or zero-length file before ApplicationRegistry.readArchive reads it with the
   * version info.
   */
  private static Object uploadInternal(VersionInfo versionInfo, File file) throws IOException {
    if(!file.exists()) {
      throw new FileNotFoundException(file.getPath());
    }
    if(file.length() == 0) {
      throw new IOException("File is empty: " + file.getPath());
    }

    LiveRebelXml archiveInfo = ApplicationRegistry.readArchive(file, versionInfo);
    String appName = archiveInfo.getApplicationId();
    String appVersion = archiveInfo.getVersionId();
    log.echo("Received " + appName + " " + appVersion + " from the Command Center");
    
    // The returned info is for the application id read from the archive, not for the applicationId
    // task parameter.
    return getApplicationInfo(appName);
  }

  /**
   * Needs appId and verId. IllegalArgumentException from the removal becomes TaskConflict.
   */
  public static Object removeVersion(Task task) {
    String appId = (String) task.params.get("appId");
    String verId = (String) task.params.get("verId");

    if(appId == null) {
      throw new TaskConflict("Application id must be provided.");
    } else if(verId == null) {
      throw new TaskConflict("Application version must be provided.");
    } 

    RebelApplication app = ApplicationRegistry.findApplication(appId);
    if(app == null) {
      throw new TaskConflict("Unknown application '" + appId + "' for removing (version '" + verId + "').");
    }

    try {
      app.removeVersion(verId);
    } catch (IllegalArgumentException e) {
      throw new TaskConflict(e.getMessage());
    }

    // The snapshot is taken after removal, so it reflects the versions that remain.
    return ApplicationInfos.getInfo(app);
  }

  /**
   * Deploys version verId; the optional path parameter is passed through as given, including null.
   */
  public static Object deploy(Task task) throws Throwable {
    String appId = (String) task.params.get("appId");
    String verId = (String) task.params.get("verId");
    String location = (String) task.params.get("path");

    if(appId == null) {
      throw new TaskConflict("Application id must be provided.");
    } else if(verId == null) {
      throw new TaskConflict("Application version must be provided.");
    } 

    RebelApplication app = ApplicationRegistry.findApplication(appId);
    if(app == null) {
      throw new TaskConflict("Unknown application '" + appId + "' for deploying.");
    }

    try {
      app.deploy(verId, location);
    } catch (IllegalArgumentException e) {
      throw new TaskConflict(e.getMessage());
    } catch (IllegalStateException e) {
      throw new TaskConflict(e.getMessage());
    }

    return ApplicationInfos.getInfo(app);
  }

  /**
   * Needs only appId; undeploying goes through the application's deployer.
   */
  public static Object undeploy(Task task) throws Throwable {
    String appId = (String) task.params.get("appId");

    if(appId == null) {
      throw new TaskConflict("Application id must be provided.");
    }

    RebelApplication app = ApplicationRegistry.findApplication(appId);
    if(app == null) {
      throw new TaskConflict("Unknown application '" + appId + "' for undeploying.");
    }

    try {
      app.getDeployer().undeploy();
    } catch (IllegalArgumentException e) {
      throw new TaskConflict(e.getMessage());
    } catch (IllegalStateException e) {
      throw new TaskConflict(e.getMessage());
    }

    return ApplicationInfos.getInfo(app);
  }

    /**
     * Deletes the application and returns nothing, unlike the other mutating handlers, so no info
     * snapshot is taken after deletion.
     */
    public static void removeApplication(Task task) throws Exception {
        String appId = (String) task.params.get("appId");

        if (appId == null) {
            throw new TaskConflict("Application id must be provided.");
        }

        RebelApplication app = ApplicationRegistry.findApplication(appId);
        if (app == null) {
            throw new TaskConflict("Unknown application '" + appId + "' for removing.");
        }

        try {
            app.delete();
        } catch (IllegalArgumentException e) {
            throw new TaskConflict(e.getMessage());
        } catch (IllegalStateException e) {
            throw new TaskConflict(e.getMessage());
        }
    }

  /**
   * appId check and registry lookup shared by enableEditVersionMode and tryCancelEditVersionMode.
   */
  private static RebelApplication getApplicationFromTask(Task task) {
    String appId = (String) task.params.get("appId");

    if (appId == null) {
      throw new TaskConflict("Application id must be provided.");
    }

    RebelApplication app = ApplicationRegistry.findApplication(appId);
    if (app == null) {
      throw new TaskConflict("Unknown application '" + appId + "' for starting edit mode.");
    }
    return app;
  }

  /**
   * Starts edit mode through the application's activation object and returns the updated info.
   */
  public static Object enableEditVersionMode(Task task) throws Exception {
    RebelApplication app = getApplicationFromTask(task);
    try {
      app.getActivation().startEditMode();
    } catch (IllegalArgumentException e) {
      throw new TaskConflict(e.getMessage());
    } catch (IllegalStateException e) {
      throw new TaskConflict(e.getMessage());
    }
    return ApplicationInfos.getInfo(app);
  }

  /**
   * Exceptions from cancelEditMode propagate unchanged; they are not mapped to TaskConflict.
   */
  public static Object tryCancelEditVersionMode(Task task) throws Exception {
    RebelApplication app = getApplicationFromTask(task);
    app.cancelEditMode();
    return ApplicationInfos.getInfo(app);
  }
  
  /**
   * The parameters are checked appId first, then newVersionId, both before the lookup, so a
   * request lacking both reports the missing appId.
   */
  public static Object finishEditVersionUpdate(Task task) throws Exception {
    String appId = (String) task.params.get("appId");

    if (appId == null) {
      throw new TaskConflict("Application id must be provided.");
    }

    String newVersionId = (String) task.params.get("newVersionId");

    if (newVersionId == null) {
      throw new TaskConflict("New version id must be provided.");
    }

    RebelApplication app = ApplicationRegistry.findApplication(appId);
    if (app == null) {
      throw new TaskConflict("Unknown application '" + appId + "' for finishing edit mode.");
    }
    try {
      // The edit is finished under the new version id through the activation object.
      app.getActivation().finishEdit(newVersionId);
    } catch (IllegalArgumentException e) {
      throw new TaskConflict(e.getMessage());
    } catch (IllegalStateException e) {
      throw new TaskConflict(e.getMessage());
    }
    return ApplicationInfos.getInfo(app);
  }
}
