package controllers;

import com.talnolio.licensing.LiveRebelPublicKey;
import com.talnolio.licensing.UserLicense;

import java.util.HashMap;
import java.util.Map;

import models.StoredProperty;

import org.apache.commons.codec.binary.Base64;

import play.Logger;

/**
 * Product registration: a registration key is a signed licence (a serialized UserLicense, base64
 * encoded) that names who registered the product. It is verified like any licence before it is
 * stored, and again whenever it is read.
 */
public class Setup {

    private static final String KEY = "RegistrationKey";

    private static final String[] FIELDS = { "Name", "Organization", "Email" };

    /**
     * Name, Organization and Email of the registration, or null when the product is not registered
     * (or the stored key no longer verifies).
     */
    public static Map<String, String> getRegistrationInformation() {
        String key = StoredProperty.getProperty(KEY);
        if (key == null) {
            return null;
        }
        try {
            Map data = load(key).getData();
            Map<String, String> result = new HashMap<String, String>();
            for (String field : FIELDS) {
                result.put(field, (String) data.get(field));
            }
            return result;
        } catch (Exception e) {
            Logger.warn("The stored registration key is not valid: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Throws when the key does not verify; the product then stays unregistered.
     */
    public static void registerKey(String base64) throws Exception {
        load(base64);
        StoredProperty.setProperty(KEY, base64);
    }

    private static UserLicense load(String base64) throws Exception {
        return UserLicense.loadInstance(Base64.decodeBase64(base64.getBytes("US-ASCII")), LiveRebelPublicKey.getPublicKey());
    }
}
