/*
 * Handles archive uploads for applications: it validates an uploaded archive, stores it as a new
 * version, and answers in JSON, with an AJAX result, or by rendering a page. An archive without
 * usable liverebel.xml data is moved to a temp directory and recorded in hashToPath under a temp
 * id. Later calls either supply the missing application id and version through
 * provideLiveRebelXmlContents or discard the file through clearIncompleteUpload. Diff uploads are
 * patched onto an earlier version's archive and then follow the normal upload path. Failures go
 * through uploadException, which picks a reply to match the request type.
 */
package controllers;

import com.talnolio.liverebel.util.LiveApplicationUtil;
import com.talnolio.liverebel.util.LiveRebelXml;
import com.talnolio.liverebel.util.OverrideLiveRebelXmlUtil;
import com.talnolio.liverebel.util.ZipDiffUtil;

import controllers.util.At;
import controllers.util.Check;
import controllers.util.FileUploadResult;
import controllers.util.Tab;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import models.Application;
import models.Event;
import models.EventType;
import models.Permission;
import models.Version;
import models.exceptions.ArchiveException;
import models.util.ArchiveUtil;
import models.util.Conflict;
import models.util.VersionJsonSerializer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

import play.Logger;
import play.Play;
import play.classloading.enhancers.ControllersEnhancer;
import play.db.jpa.Transactional;
import play.mvc.Http;
import play.mvc.With;

import util.ArchiveNamesUtil;
import util.FileUtil;
import util.PolicyUtil;

@With(Secure.class)
@At(Tab.APPLICATIONS)
@Check(Permission.UPLOAD_VERSION)
public class Uploads extends BaseController {

  /**
   * Canonical path of the directory that holds incomplete uploads. It is set once by
   * initializeTempDirPath and stays null until the first archive is parked.
   */
  public static String tempDirPath;
  /**
   * Maps each temp id ("tmp-" plus the parked file's hashCode) to that file's absolute path. The
   * map is synchronized because separate requests read and change it.
   */
  private static Map<String, String> hashToPath;
  static {
    hashToPath = Collections.synchronizedMap(new HashMap<String, String>()); // tempId -> path
  }

  public static void clearIncompleteUpload(String fileTempId, String appId) throws IOException {
    // Removing the entry before deleting means the id can't be used again; an unknown id only logs
    // a null path and does nothing else.
    String path = hashToPath.remove(fileTempId);
    Logger.debug("fileTempId = %s, appId = %s, path = %s", fileTempId, appId, path);
    if(path != null) {
      FileUtils.deleteQuietly(new File(path));
    }
  }

  public static void provideLiveRebelXmlContents(String fileTempId, String appId, String version) throws ArchiveException, IOException {
    // The entry is taken out first so two requests can't finalize the same parked file.
    String path = hashToPath.remove(fileTempId);
    Logger.debug("appID = %s, version = %s, path = %s", appId, version, path);
    if(path == null) {
      Logger.error("Upload failed:");
      String message = "There is no tempUploaded file with ID = " + fileTempId;
      Event.add(EventType.UPLOAD_FAILED, message);
      // The temp id is passed along, so the upload page opens again in its ask-for-XML state.
      uploadException(appId, "Upload failed: There is no uploaded file with id you just provided.", fileTempId);
    } else {
      LiveRebelXml xml = new LiveRebelXml(appId, version);
      File file = new File(path);

      // addLiveRebelXml may return a different file, so the map is updated to that path. If
      // finalizing fails, the same temp id still points at the rewritten archive.
      file = OverrideLiveRebelXmlUtil.addLiveRebelXml(file, xml);
      hashToPath.put(fileTempId, file.getAbsolutePath());
      boolean done = false;

      try {
        done = finalizeArchiveUpload(appId, file, xml, false, fileTempId);
      } catch (FileUploadResult e) {
        // A result that carries a url ends the pending upload, so the entry is dropped. A result
        // without one leaves it in place for another attempt.
        if (e.url != null) {
          hashToPath.remove(fileTempId);
        }
        throw e;
      }

      if(done) {
        hashToPath.remove(fileTempId);
      }
    }
  }

  /**
   * ByPass keeps Play from treating this public static method as an action, so other code can call
   * it directly without it being turned into a redirect.
   */
  @ControllersEnhancer.ByPass
  public static String storeIncompleteUpload(final File tmp, String appId) throws IOException {
    File tmpDir = null;
    // The class lock makes sure only one request initializes tempDirPath.
    synchronized (controllers.Uploads.class) {
      tmpDir = initializeTempDirPath(tmp);
    }
    // The prefix is built from the app id and the current millis, e.g. "shop-1700" for app "shop";
    // createTempFile then adds a unique part and the "-incomplete" suffix inside tmpDir.
    final String filename = ArchiveNamesUtil.sanitize(appId + "-" + System.currentTimeMillis());
    File dest = File.createTempFile(filename, "-incomplete", tmpDir);
    FileUtil.moveFile(tmp, dest);
    Logger.debug("Moved uploaded file from " + tmp.getAbsolutePath() + " to " + dest.getAbsolutePath());
    String fileTempId = "tmp-" + dest.hashCode();
    hashToPath.put(fileTempId, dest.getAbsolutePath());
    return fileTempId;
  }

  /**
   * Parks the archive, then asks the client for the liverebel.xml values. AJAX callers get a
   * FileUploadResult with no version and the temp id; other callers get upload.html with askXML
   * set.
   */
  private static void askXmlContent(File currentArchive, String appId) throws IOException, ArchiveException {
    String fileTempId = storeIncompleteUpload(currentArchive, appId);
    Http.Request request = Http.Request.current();
    if (request.isAjax())
      throw new FileUploadResult(appId, null, fileTempId);
    renderArgs.put("askXML", true);
    renderArgs.put("appId", appId);
    renderTemplate(
      "/Uploads/upload.html",
      appId,
      fileTempId
    );
  }

  public static void liverebelXmlDialog(String appId, String appVersion, String fileTempId, boolean refreshInsteadOfRedirect) throws IOException {
    // Blank or whitespace-only arguments become null, so the dialog template only has to test for
    // presence.
    appId = StringUtils.trimToNull(appId);
    appVersion = StringUtils.trimToNull(appVersion);
    fileTempId = StringUtils.trimToNull(fileTempId);
    render(appId, appVersion, fileTempId, refreshInsteadOfRedirect);
  }

  /**
   * Callers must hold the Uploads class lock. The first call creates Play.tmpDir/noxmluploads if
   * it is missing and caches its canonical path; later calls rebuild the File from that cached
   * path.
   */
  private static File initializeTempDirPath(File currentArchive) throws IOException {
    File tmpDir = null;
    if (tempDirPath == null) { // if the method was never called
      Logger.debug("Initializing path for incomplete uploads ");
      tmpDir = new File(Play.tmpDir, "noxmluploads");
      if (!tmpDir.exists()) {
        FileUtils.forceMkdir(tmpDir);
      }
      try {
        tempDirPath = tmpDir.getCanonicalPath();
      } catch (IOException e) {
        Logger.error(e, "failed to get ganonicalPath of '" + tmpDir + "'");
        throw e;
      } catch (Exception e) {
        Logger.error(e, "failed to get ganonicalPath of '" + tmpDir + "'");
      }
      Logger.debug("initialized tempDirPath = %s", tempDirPath);
    } else {
      tmpDir = new File(tempDirPath);
    }
    return tmpDir;
  }


  @Transactional(readOnly = true)
  public static void upload(String appId, boolean askXML, String tempFileId) {
	if(appId != null) {
	  // An unknown app id sends the user to the application index instead of rendering the upload
	  // page.
	  Application app = Application.findById(appId);
	  if (app == null) {
		Applications.index();
		return;
	  }
      renderArgs.put("app", app);
	}
	// When askXML is set, the page gets the temp id of the parked file so it can submit the XML
	// values for that file.
	if(askXML) {
	  renderArgs.put("askXML", askXML);
	  renderArgs.put("fileTempId", tempFileId);
	}
	render();
  }

  @Transactional(readOnly = true)
  public static void askForDisplayName(String versionId, String appId) {
    Application app = Application.findById(appId);
    render(versionId, app, appId);
  }

  /**
   * Names a version for display; the name must differ from those of the application's other
   * versions.
   */
  public static void saveDisplayName(String appId, String versionId, String name) {
    Version version = Version.get(appId, versionId);
    if (version == null) {
      uploadException(appId, "No version " + versionId + " is found for app " + appId);
    }
    // The name is trimmed before the duplicate check, so " v1 " clashes with an existing "v1". A
    // blank name is stored as null.
    if (Version.containsName(appId, StringUtils.trim(name))) {
      flash.error("Name '%s' is already used.", name);
      askForDisplayName(versionId, appId);
    }
    version.name = StringUtils.trimToNull(name);
    version.save();
    Applications.versionList(appId);
  }

  public static void uploadDiff(String appId, String from, File diff) {
    Logger.debug("Uploading diff for application %s from version %s", appId, from);
    if (diff == null)
      uploadException(appId, "File is required.");

    Application app = Application.findById(appId);
    if (app == null) {
      uploadException(appId, "Invalid appId, no app found with id = " + appId);
    }
    Logger.debug("Found application %s", appId);

    Version version = Version.get(app, from);
    if (version == null) {
      uploadException(appId, "No version " + from + " is found for app " + appId);
    }
    // Versions that record a deployedServer refuse diffs, because the patch needs the archive
    // stored for that version.
    if (version.deployedServer != null) {
      String message = "Version " + version + " was deployed to server "+ version.deployedServer + "originally. Can't accept changeset uploads.";
      Logger.warn(message);
      uploadException(appId, message);
    }
    Logger.debug("Found application version %s", from);

    File originalZip = version.getArchive().getFile();
    Logger.debug("Got a file of original archive, going to patch it! File size = %d", originalZip.length());
    try {
      // The patched archive is written next to the diff, e.g. "shop-applied-diff-from-1.0" for app
      // "shop" and version "1.0", and is then uploaded like a normal file.
      String newArchiveName = ArchiveNamesUtil.sanitize(appId + "-applied-diff-from-" + from);
      File newFile = new File(diff.getParentFile(), newArchiveName);
      ZipDiffUtil.patch(originalZip, diff, newFile);
      Logger.debug("Patched original archive! new archive size = %d", newFile.length());
      uploadFileInternal(appId, newFile);
    } catch (RuntimeException e) {
      Logger.error(e, "Diff upload failed for app %s", appId);
      uploadException(appId, "Upload failed");
    }
  }

  public static void uploadFile(String appId, File file) {
    uploadFileInternal(appId, file);
  }

  public static void uploadMetadata(String versionId, String appId, File file) {
    if (file == null)
      uploadException(appId, "Metadata file is required.");

    if (!file.exists())
      uploadException(appId, "File " + file.getAbsolutePath() + " doesn't exist.");

    Version version = Version.get(appId, versionId);

    if (version == null) {
      throw new Conflict("Application " + appId + " with version " + versionId + " doesn't exist!");
    }

    // Any existing metadata file is deleted first so the move can put the new one in its place. A
    // failed delete stops the upload before the flag changes.
    File metadata = version.getArchive().getMetadataFile();
    Boolean replacedMetadata = false;
    if (metadata.exists()) {
      replacedMetadata = true;
      if (!metadata.delete()) {
        throw new IllegalStateException("Could not delete '" + metadata + "'.");
      }
    }

    try {
      FileUtil.moveFile(file, metadata);
      Version.setHasMetadata(true, version.id);
      Event.add(EventType.UPLOAD_METADATA, appId, versionId);
    } catch (Exception e) {
      System.out.println("ERROR: " + e.getMessage());
      // If the move fails, the version is marked as having no metadata, because the old file may
      // already be deleted.
      Version.setHasMetadata(false, version.id);
      Logger.error(e, "Upload failed:");
      Event.add(EventType.UPLOAD_FAILED, e, e.getMessage());
      uploadException(appId, "Upload failed: " + e.getMessage());
    }
    
    // The text response "true" or "false" tells the client whether earlier metadata was replaced.
    renderText(replacedMetadata);
  }

  private static void uploadFileInternal(String appId, File file) {
    if (file == null)
      uploadException(appId, "File is required.");

    try {
      boolean askForDisplayName = false;
      LiveRebelXml xml = null;

      // JSON clients are validated by ArchiveUtil.validate. Browser uploads use the local
      // validate, which can park the file and prompt for XML values.
      if (isJsonRequest()) {
        xml = ArchiveUtil.validate(file, appId);
      } else {
        xml = validate(file, appId);
      }

      if(appId != null) {
        // With an explicit app id, a missing version may be filled in, which produces a new file.
        // The user is then asked for a display name for that version.
        File newFile = ArchiveUtil.setVersionIfMissing(file, xml);
        if(newFile != null) {
          file = newFile;
          askForDisplayName = true;
        }
      }
      else {
        // Without an app id, the id comes from the archive's liverebel.xml.
        appId = xml.getApplicationId();
      }

      finalizeArchiveUpload(appId, file, xml, askForDisplayName, null);
    } catch (ArchiveException e) {
      Logger.warn("Upload failed: %s", e.getMessage());
      Event.add(EventType.UPLOAD_FAILED, e.getMessage());
      uploadException(appId, e.getMessage());
    } catch (Exception e) {
      Logger.error(e, "Upload failed:");
      Event.add(EventType.UPLOAD_FAILED, e, e.getMessage());
      uploadException(appId, "Upload failed: " + e.getMessage());
    }
  }

  /**
   * Throws ArchiveException for a non-zip file. If the XML is missing or lacks an application or
   * version, messages are collected for each missing part and flashed, and askXmlContent takes
   * over the response.
   */
  private static LiveRebelXml validate(File file, String appId) throws ArchiveException, IOException {

    boolean validZip = ArchiveUtil.validateValidZip(file);
    if (!validZip) throw new ArchiveException("Not a valid archive file.");

    LiveRebelXml xml = LiveApplicationUtil.findLiveRebelXml(file);
    if(xml == null || StringUtils.isBlank(xml.getApplicationId()) || StringUtils.isBlank(xml.getVersionId())) {
      MessageHelper mh = new MessageHelper();
      if(xml != null) {
        if(StringUtils.isBlank(xml.getApplicationId())) {
          mh.addErrorMessage("liverebel.xml file didn't contain application name.");
        } else {
          // When only the version is missing, the XML's application id replaces the given one, so
          // the dialog is offered for the app named in the archive.
          appId = xml.getApplicationId();
        }
        if(StringUtils.isBlank(xml.getVersionId())) {
          mh.addErrorMessage("liverebel.xml file didn't contain application version.");
        }
      }
      else {
        mh.addErrorMessage("The archive did not contain a liverebel.xml file.");
      }
      mh.flashMessages();
      askXmlContent(file, appId);
    } else {
      xml = ArchiveUtil.validateXml(xml, appId, null);
    }
    return xml;
  }

  /**
   * Returns true only when no step failed with an exception. Every failure goes through
   * uploadException together with fileTempId, so a parked file can still be retried.
   */
  private static boolean finalizeArchiveUpload(String appId, File file, LiveRebelXml xml, boolean askForDisplayName,
      String fileTempId) {
    Logger.info("finalizeArchiveUpload file for %s, file length = %s", appId, file.length());
    try {
      // The file is validated again here, which also covers archives rewritten by addLiveRebelXml.
      validate(file, appId);

      // Uploading an existing application/version pair is refused before anything is stored.
      if (Version.get(xml.getApplicationId(), xml.getVersionId()) != null) {
        String messageText = "Version '" + xml.getVersionId() + "' already exists.";
        uploadException(appId, messageText, fileTempId);
        return false;
      } else {

        Version ver = ArchiveUtil.store(file, xml);

        Event.add(EventType.UPLOAD, ver.application.id, ver.versionId);

        // Policy files are read from the stored archive, not from the uploaded temp file.
        PolicyUtil.importPolicyFiles(ver.getArchive().getFile(), ver);

        // The reply depends on the request, checked in this order: JSON clients get the version,
        // the display-name page comes next, then AJAX results, and other requests are sent to the
        // version list with a success flash.
        if (isJsonRequest()) {
          renderJSON(ver, new VersionJsonSerializer());
        } else if (askForDisplayName) {
          askForDisplayName(ver.versionId, appId);
        } else if (Http.Request.current().isAjax()) {
          appId = appId != null ? appId : xml.getApplicationId();
          throw new FileUploadResult(appId, ver.versionId);
        } else {
          flash.success("Version %s uploaded successfully.", ver.getDisplayName());
          Applications.versionList(appId);
        }
      }
    } catch (ArchiveException e) {
      Logger.warn("Upload failed: %s", e.getMessage());
      Event.add(EventType.UPLOAD_FAILED, e.getMessage());
      uploadException(appId, e.getMessage(), fileTempId);
      return false;
    } catch (Exception e) {
      Logger.error(e, "Upload failed:");
      Event.add(EventType.UPLOAD_FAILED, e, e.getMessage());
      uploadException(appId, "Upload failed: " + e.getMessage(), fileTempId);
      return false;
    }
    return true;
  }

  private static void uploadException(String appId, String message) {
    uploadException(appId, message, null);
  }

  /**
   * JSON clients get a Conflict. AJAX clients have the flash discarded and get a FileUploadResult.
   * Other requests get the upload page again, with the XML prompt when a temp id is given.
   */
  private static void uploadException(String appId, String message, String fileTempId) {
    if (isJsonRequest()) {
      throw new Conflict(message);
    }
    flash.error(message);
    boolean askXML = fileTempId != null;
    if (Http.Request.current().isAjax()) {
      flash.discard();
      throw new FileUploadResult(appId, null, fileTempId);
    }
    upload(appId, askXML, fileTempId);
  }

  /**
   * Always answers 404.
   */
  public static void uploadNew() {
    notFound();
  }
}
