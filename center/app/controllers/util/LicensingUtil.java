/*
 * Validates an uploaded license file and, if it passes, stores it as a new License row.
 * loadFromFile runs a fixed sequence of checks: the file must load against the public key, be a
 * supported license, carry an accepted Type, not be expired, and match the type of any stored
 * non-evaluation license. The first failing check adds an error under the "license" key to the
 * caller's Validation, copies a message into the LicenseLoadResponse and returns at once. Only
 * when every check passes is the license persisted, LicensingInfo refreshed, and the response
 * marked successful with the new License attached.
 */
package controllers.util;

import com.talnolio.LicenseFileException;
import com.talnolio.licensing.LiveRebelPublicKey;
import com.talnolio.licensing.UserLicense;

import java.io.File;

import models.License;

import play.Logger;
import play.data.validation.Validation;
import play.db.jpa.JPA;

public class LicensingUtil {

    /**
     * An object that describes the results of loading a license into the DB
     */
    public static class LicenseLoadResponse {

        /**
         * Stays empty on success, so callers should decide by success rather than by this message.
         */
        public String errorMessage = "";
        /**
         * Starts false and is set true only at the end of the persist path, so every early return
         * reports failure.
         */
        public boolean success = false;
        /**
         * Null on every failure path; set only after the license has been persisted.
         */
        public License license;

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String s) {
            errorMessage = s;
        }

        public boolean getSuccess() {
            return success;
        }

        public void setSuccess(boolean s) {
            success = s;
        }

        public License getLicense() {
            return license;
        }

        public void setLicense(License l) {
            license = l;
        }

    }

    /**
     * The returned response is never null, and a failure leaves no database change. The caller's
     * validation collects a user-facing message while the response carries a separate log-style
     * one.
     */
    public static LicenseLoadResponse loadFromFile(File licenseFile, Validation validation) throws LicenseFileException {

        LicenseLoadResponse response = new LicenseLoadResponse();
        UserLicense userLicense = null;
        try {
            // The catch takes any exception, so an unreadable file, a bad signature and an
            // unexpected runtime error all end up as the same "not a valid license" result.
            userLicense = UserLicense.loadInstance(licenseFile, LiveRebelPublicKey.getPublicKey());
        } catch(Exception e) {
            //not a ZT license
            validation.addError("license", "The license you uploaded is not a valid license file.");
            Logger.debug("The license is not a ZT license.");
            response.setErrorMessage("The license is not a ZT license.");
            return response;
        }

        // Runs only after a successful load, since it reads the data map of the loaded license.
        if(!License.isSupportedLicense(userLicense.getData())) {
            //ZT license, but not LiveRebel
            validation.addError("license", "The license you uploaded is not supported by the Liverebel Command Center.");
            Logger.debug("The license is not supported. Not accepting.");
            response.setErrorMessage("The license is not supported. Not accepting.");
            return response;
        }

        // The match is exact and case-sensitive, and a missing "Type" entry gives null, which
        // fails all three comparisons. For example, "Production" or "evaluation" is rejected here.
        if(!"production".equals(userLicense.getData().get("Type"))
                && !"preproduction".equals(userLicense.getData().get("Type"))
                && !"missioncritical".equals(userLicense.getData().get("Type"))) {
            //LiveRebel license, but not of an accepted type
            validation.addError("license", "The license you uploaded is not supported by the Liverebel Command Center.");
            Logger.debug("Not a production nor preproduction license. Not accepting.");
            response.setErrorMessage("Not a production nor preproduction license. Not accepting.");
            return response;
        }

        License newLicense = new License(userLicense);

        // Expiry is judged by the constructed License rather than the raw data, so it must come
        // after the constructor.
        if(!newLicense.isValid()) {
            validation.addError("license", "The license you uploaded has already expired.");
            response.setErrorMessage("The license you uploaded has already expired.");
            return response;
        }

        //type cannot be mixed, if a license is uploaded, it has to be the same type as all the others have.
        //Even if the expiration date is longer, but type differs, it is not accepted.
        License nonEvalLicense = License.find(
                "from License where type != ?", "evaluation"
        ).first();
        // Only the first stored non-evaluation license is compared. Because uploads that would mix
        // types are refused, that one row is taken to stand for all of them; with none stored, any
        // accepted type passes. Example: stored "production" and new "missioncritical" fail here,
        // while stored "missioncritical" and new "missioncritical" pass all three blocks.
        if(nonEvalLicense != null) {
            if("production".equals(nonEvalLicense.type) && !"production".equals(newLicense.type)) {
                validation.addError("license", "You cannot mix license types. All licenses have to be of the same type.");
                response.setErrorMessage("You cannot mix license types. All licenses have to be of the same type.");
                return response;
            }
        }
        if(nonEvalLicense != null) {
            if("preproduction".equals(nonEvalLicense.type) && !"preproduction".equals(newLicense.type)) {
                validation.addError("license", "You cannot mix license types. All licenses have to be of the same type.");
                response.setErrorMessage("You cannot mix license types. All licenses have to be of the same type.");
                return response;
            }
        }
        if(nonEvalLicense != null) {
            if("missioncritical".equals(nonEvalLicense.type) && !"missioncritical".equals(newLicense.type)) {
                validation.addError("license", "You cannot mix license types. All licenses have to be of the same type.");
                response.setErrorMessage("You cannot mix license types. All licenses have to be of the same type.");
                return response;
            }
        }

        //try and save the license
        JPA.em().persist(newLicense);
        // Runs after persist so the refreshed licensing state includes the new row.
        LicensingInfo.refreshNow(); //force refresh
        Logger.debug("Uploaded a new license");
        response.setSuccess(true);
        response.setLicense(newLicense);
        return response;
    }
}
