/*
 * Manages license records for users holding the manage-licenses permission: listing, uploading and
 * deleting them. After each change it calls LicensingInfo.refreshNow() so that expiry and seat
 * figures match the stored licenses. JSON callers get raw results, and browser requests end at
 * index(). Two static helpers check the types of the currently valid licenses.
 */
package controllers;

import com.talnolio.LicenseFileException;

import controllers.util.At;
import controllers.util.Check;
import controllers.util.LicensingInfo;
import controllers.util.LicensingUtil;
import controllers.util.Tab;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.License;
import models.Permission;

import play.Logger;
import play.data.validation.Required;
import play.db.jpa.Transactional;
import play.mvc.With;

@With(Secure.class)
@At(Tab.CONFIGURATION)
@Check(Permission.MANAGE_LICENSES)
public class Licensing extends BaseController {

	public static final String /*L10N E*/PRODUCTION  /*EL10N*/= "production";
	
	public static final String /*L10N E*/PREPRODUCTION  /*EL10N*/= "preproduction";
	
	public static final String /*L10N E*/EVALUATION  /*EL10N*/= "evaluation";
	
	public static final String /*L10N E*/MISSIONCRITICAL  /*EL10N*/= "missioncritical";

	@Transactional(readOnly = true)
	public static void index() {
		List<License> licenses = License.findAll();
		LicensingInfo info = LicensingInfo.getInstance();
		flash.clear();
		// The expiry banner appears only when no validation errors were kept from an earlier
		// action and an expiry count exists; discard() limits it to this render.
		if (!validation.hasErrors() && info.getExpireInDays() != null) {
			flash.success("The license will expire in <b>%s</b> days.",
					info.getExpireInDays());
			flash.discard();
		}
		render(licenses, info);
	}

	public static void delete(String uid) throws Exception {
		License.delete("uid = ?", uid);
		LicensingInfo.refreshNow();
		index();
	}

	public static void deleteAll() throws Exception {
		// Calling another action ends the request, so a browser request never reaches the deletion
		// below.
		if (!isJsonRequest()) {
			index();
		}
		// The number of deleted rows is sent back as JSON.
		int count = License.deleteAll();
		LicensingInfo.refreshNow();
		renderJSON(count);
	}

	public static void countSeats() throws Exception {
		if (!isJsonRequest()) {
			index();
		}
		// The seat count is the license soft limit.
		int count = LicensingInfo.getInstance().getSoftlimit();
		renderJSON(count);
	}

	public static void upload(
			@Required(message = "No file uploaded. Be sure to choose a file before you upload.") File license)
			throws Exception {
		Logger.info("Uploading file " + license);
		if (validation.hasErrors()) {
			validation.keep();
			index();
		}
		try {
			LicensingUtil.LicenseLoadResponse loadResponse = LicensingUtil.loadFromFile(
					license, validation);
			if (isJsonRequest()) {
				// JSON clients get either "true" or the error message, and rendering ends the
				// request.
				renderJSON(loadResponse.success ? "true"
						: loadResponse.errorMessage);
			}
			if (!loadResponse.success) {
				// Errors are kept for index() to display, and they also suppress the expiry banner
				// there.
				validation.keep();
			}
			index();
		} catch (LicenseFileException e) {
			Logger.debug(e, "Unable to parse license");
			Map<String, String> error = new HashMap<String, String>();
			error.put("filename", license.getName());
			error.put("message", e.getMessage());
			flash.error(e.getMessage());
			flash.discard();
			render(error);
		}
	}

	public static boolean isProductionLicensed() {
		List<License> licenses = License.findAll();
		for (License license : licenses) {
			if (license.isValid()) {
				// Licenses that are not valid are skipped whatever their type.
				if (PRODUCTION.equals(license.type)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isEvaluationLicensed() {
		List<License> licenses = License.findAll();
		// This starts as true, so it returns true when there are no valid licenses. For example,
		// one valid evaluation and one valid production license give false.
		boolean result = true;
		for (License license : licenses) {
			if (license.isValid()) {
				if (!EVALUATION.equals(license.type)) {
					result = false;
				}
			}
		}
		return result;
	}
}
