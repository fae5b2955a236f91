package jobs;

import com.talnolio.licensing.LiveRebelPublicKey;
import com.talnolio.licensing.UserLicense;

import controllers.util.LicensingInfo;

import java.io.File;
import java.util.List;

import models.License;

import play.Logger;
import play.db.jpa.JPA;
import play.jobs.Job;
import play.jobs.OnApplicationStart;

import util.DataDir;
import util.FileUtil;

/**
 * Initializes the license.
 * 
 * If no non-evaluation license is in the database and a license is found in the installation directory
 * ('liverebel.lic') or the data directory ('client.lic'), the license data is stored to the database.
 * A license in the installation directory is first copied to the data directory.
 */
@OnApplicationStart
public class InitLicense extends Job {

  @Override
  public void doJob() throws Exception {
    // Only non-evaluation licenses block the import; an evaluation license in the database still
    // lets a file license be loaded.
    if (License.find("from License where type != ?", "evaluation").fetch().size() != 0) {
      Logger.debug("License is already present in database, not inserting (upload from GUI instead)");
      return;
    } else {
      Logger.debug("Inserting license into database");
    }

    // Resolved against the current working directory.
    File licInRoot = new File("liverebel.lic").getAbsoluteFile();
    File licInData = new File(DataDir.get(), "client.lic");
    // The root file takes precedence and overwrites client.lic; the copy in the data directory is
    // always what gets loaded.
    if (!licInRoot.exists()) {
      if (!licInData.exists()) {
        Logger.debug("No license found found at '%s' or '%s'", licInRoot, licInData);
        return;
      }
    } else {
      Logger.debug("Copying license found at '%s' to '%s'", licInRoot, licInData);
      FileUtil.copyFile(licInRoot, licInData);
    }

    UserLicense userLicense = UserLicense.loadInstance(licInData, LiveRebelPublicKey.getPublicKey());
    String uid = (String) userLicense.getData().get("uid");
    // Licenses are deduplicated by uid, so an existing uid skips both the persist and the refresh.
    List<License> licenses = License.find("byUid", uid).fetch();
    if (licenses.size() == 0) {
      License license = new License(userLicense);
      JPA.em().persist(license);
      LicensingInfo.refreshNow();
    }

    Logger.debug("Loaded license from '%s'", licInData);
  }

}
