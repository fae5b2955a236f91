package models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnolio.licensing.LiveRebelPublicKey;
import com.talnolio.licensing.UserLicense;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LicenseTest {

  private static final long DAY = 24L * 60 * 60 * 1000;

  /** A production licence, current by its dates, signed by a key of this test instead of the built-in one. */
  private static UserLicense foreignLicense(KeyPair keys) throws Exception {
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("uid", "u1");
    data.put("Name", "Jane");
    data.put("Email", "jane@example.org");
    data.put("Organization", "Example");
    data.put("Product", "LiveRebelCommandCenter");
    data.put("Type", "production");
    data.put("Seats", "5");
    data.put("limitedFrom", new Date(System.currentTimeMillis() - DAY));
    data.put("limitedUntil", new Date(System.currentTimeMillis() + 365 * DAY));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(data);
    out.close();
    Signature signature = Signature.getInstance("SHA1withRSA");
    signature.initSign(keys.getPrivate());
    signature.update(bytes.toByteArray());
    UserLicense licence = new UserLicense();
    licence.setLicense(bytes.toByteArray());
    licence.setSignature(signature.sign());
    return licence;
  }

  @Test
  public void onlyLicencesSignedByTheBuiltInKeyAreValid() throws Exception {
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    UserLicense licence = foreignLicense(keys);
    assertTrue(licence.selfVerify(keys.getPublic()));
    assertFalse(licence.selfVerify(LiveRebelPublicKey.getPublicKey()));

    License stored = new License(licence);
    assertFalse(stored.checkIntegrity());
    assertFalse(stored.isValid());
    assertFalse(stored.isActive());
  }
}
