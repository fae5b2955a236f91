/*
 * Validates an uploaded archive and either stores it as a new application version or keeps it as
 * an incomplete upload when a name or version is still needed. saveArchive brackets the work with
 * BackgroundPlugin init and finish. doSaveArchive checks the zip and its liverebel.xml, picks an
 * outcome, and deletes the working file in a finally block.
 */
package controllers.util;

import com.talnolio.liverebel.util.LiveApplicationUtil;
import com.talnolio.liverebel.util.LiveRebelXml;

import controllers.Uploads;

import java.io.File;
import java.io.IOException;

import models.Event;
import models.EventType;
import models.Version;
import models.exceptions.ArchiveException;
import models.util.ArchiveUtil;

import org.apache.commons.io.FileUtils;

import play.db.jpa.Transactional;

import util.BackgroundPlugin;
import util.PolicyUtil;

public class ArchiveSaver {
  /**
   * finish runs even when saving throws, so BackgroundPlugin is never left initialised.
   */
  public static FileUploadResult saveArchive(File file, String defaultAppName, String app, String ver) throws ArchiveException, IOException {
    BackgroundPlugin.init();
    try {
      return doSaveArchive(file, defaultAppName, app, ver);
    } finally {
      BackgroundPlugin.finish();
    }
  }
  
  @Transactional
  private static FileUploadResult doSaveArchive(File file, String defaultAppName, String app, String ver) throws ArchiveException, IOException {
    try {
      LiveRebelXml xml = null;
      boolean isValidZip = ArchiveUtil.validateValidZip(file);
      if (!isValidZip) {
        throw new ArchiveException("Not a valid archive file.");
      }
      
      try {
        xml = LiveApplicationUtil.findLiveRebelXml(file);
      } catch (IllegalArgumentException iae) {
        throw new IllegalArgumentException("Invalid liverebel.xml: " + iae.getMessage());
      }
      
      // Giving either a name or a version means override, and then both must be present. For
      // example, app "shop" with a null version throws. With both given, the archive is only kept
      // as an incomplete upload carrying the caller's values, flagged as override.
      if (isOverrideEnabled(app, ver)) {
        if (app == null) {
          throw new ArchiveException("Application name must be given!");
        }
        if (ver == null) {
          throw new ArchiveException("Applcation version must be given!");
        }
        
        String tempFileId = Uploads.storeIncompleteUpload(file, defaultAppName);
        FileUploadResult result = new FileUploadResult(app, ver, tempFileId);
        result.setOverride(true);
        return result;
      }
      
      // Without a liverebel.xml, the upload is kept and the result carries just the default name
      // and no version.
      if (xml == null) {
        return askForAppNameOrVersion(null, file, defaultAppName);
      }
      xml = ArchiveUtil.validateXml(xml, defaultAppName, null);

      // check if we need to specify application version
      File newFile = ArchiveUtil.setVersionIfMissing(file, xml);
      // A non-null result is a copy with a version filled in. That copy is kept as an incomplete
      // upload so the version can be confirmed, and nothing is stored yet.
      if (newFile != null) {
        file = newFile;
        return askForAppNameOrVersion(xml, file, defaultAppName);
      }
      
      // Falls back to the xml's application id when no default name was passed. That name labels
      // both the upload event and the result.
      defaultAppName = defaultAppName != null ? defaultAppName : xml.getApplicationId();
      Version ver1 = ArchiveUtil.store(file, xml);
      Event.add(EventType.UPLOAD, defaultAppName, xml.getVersionId());
      PolicyUtil.importPolicyFiles(ver1.getArchive().getFile(), ver1);
      return new FileUploadResult(defaultAppName, ver1.versionId);
    } finally {
      FileUtils.deleteQuietly(file);
    }
  }
  
  private static boolean isOverrideEnabled(String app, String ver) {
    if (app == null && ver == null) {
      return false;
    } else {
      return true;
    }
  }
  
  private static FileUploadResult askForAppNameOrVersion(LiveRebelXml xml, File file,
      String defaultAppName) throws IOException {
    // keep the upload and return what is known, so the missing name or version can be supplied
    String tempFileId = Uploads.storeIncompleteUpload(file, defaultAppName);
    // The name prefers defaultAppName, then the xml's id. The version comes only from the xml, so
    // both may be null.
    String app = defaultAppName;
    if (defaultAppName == null && xml != null) {
      app = xml.getApplicationId();
    }
    String ver = xml != null ? xml.getVersionId() : null;
    return new FileUploadResult(app, ver, tempFileId);
  }
}
