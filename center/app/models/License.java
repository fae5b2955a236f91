/*
 * Persists an uploaded signed license as a JPA entity. The constructor copies fields out of a
 * UserLicense's data map and keeps its serialized bytes. checkIntegrity later reloads those bytes,
 * verifies the signature with the embedded public key and compares the copied fields other than
 * type, so an edited database row stops counting. isValid and isActive add date tests on top of
 * that check, and getMaxSeats sums seats across stored licenses. isSupportedLicense is the gate to
 * call before constructing and saving a new license.
 */
package models;

import com.talnolio.LicenseFileException;
import com.talnolio.licensing.LiveRebelPublicKey;
import com.talnolio.licensing.UserLicense;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;

import play.Logger;
import play.db.jpa.Model;

@Entity
public class License extends Model {

  /**
   * Taken from the license data's uid entry; the unique constraint backs up the duplicate check in
   * isSupportedLicense at the database level.
   */
  @Column(unique = true, nullable = false)
  public String               uid;

  public String               licensee;

  public String               licenseeEmail;

  public String               organization;

  public int                  seats;

  public Date                 uploaded;

  public Date                 validFrom;

  public Date                 validUntil;

  public String               type;

  /**
   * Serialized signed license from UserLicense.saveInstance; checkIntegrity reloads it, so the
   * other columns are copies that must keep matching it.
   */
  @Lob
  public byte[]               rawLicense;

  public License() {

  }

  /**
   * Reads the data map keys uid, Name, Email, Organization, Type, limitedUntil, limitedFrom and
   * Seats. Seats arrives as a String, so a missing or non-numeric value makes parseInt throw and
   * no entity is built. uploaded is the current time and is not part of the signed data.
   */
  public License(UserLicense lic) {

    this.setUid((String) lic.getData().get("uid"));
    this.setLicensee((String) lic.getData().get("Name"));
    this.setLicenseeEmail((String) lic.getData().get("Email"));
    this.setOrganization((String) lic.getData().get("Organization"));
    this.setType((String) lic.getData().get("Type"));
    this.setUploaded(new Date());

    this.setValidUntil((Date) lic.getData().get("limitedUntil"));
    this.setValidFrom((Date) lic.getData().get("limitedFrom"));
    this.setSeats(Integer.parseInt((String) lic.getData().get("Seats")));

    this.setRawLicense(lic.saveInstance());
  }

  /**
   * Requires integrity, a future validUntil and a validFrom earlier than validUntil; unlike
   * isActive it does not require validFrom to have passed, so a license that starts next month
   * already counts as valid here.
   */
  public boolean isValid() {

    if (!checkIntegrity()) {
      return false;
    }

    Date curr = new Date();
    if (this.validUntil != null && curr.before(this.validUntil) && this.validFrom != null && this.validUntil.after(this.validFrom)) {
      return true;
    }
    return false;
  }

  /**
   * True only while now lies strictly between validFrom and validUntil, both non-null, and the
   * signed data still matches the stored fields.
   */
  public boolean isActive() {

    if (!checkIntegrity()) {
      return false;
    }

    Date curr = new Date();
    if (this.validUntil != null && curr.before(this.validUntil) && this.validFrom != null && curr.after(this.validFrom)) {
      return true;
    }
    return false;
  }

  public boolean isEvaluation() {
    return "evaluation".equals(this.type);
  }

  /**
   * Verifies the stored raw license signature and checks that the stored fields still match its data.
   */
  public boolean checkIntegrity() {

    try {

      // Each call re-parses and re-verifies the raw bytes, so isValid, isActive and getMaxSeats
      // pay this cost once per license checked.
      UserLicense lic = UserLicense.loadInstance(this.rawLicense, LiveRebelPublicKey.getPublicKey());
      if (!lic.selfVerify(LiveRebelPublicKey.getPublicKey())) {
        return false;
      }

      if (!this.uid.equals(lic.getData().get("uid"))) {
        return false;
      }

      if (!this.licensee.equals(lic.getData().get("Name"))) {
        return false;
      }

      if (!this.licenseeEmail.equals(lic.getData().get("Email"))) {
        return false;
      }

      if (!this.organization.equals(lic.getData().get("Organization"))) {
        return false;
      }

      // Dates go through compare instead of equals, because the stored date and the license's date
      // can be different Date subclasses holding the same instant.
      if (compare(this.validUntil, (Date) lic.getData().get("limitedUntil")) != 0) {
        return false;
      }

      if (compare(this.validFrom, (Date) lic.getData().get("limitedFrom")) != 0) {
        return false;
      }

      if (this.seats != Integer.parseInt((String) lic.getData().get("Seats"))) {
        return false;
      }

      return true;
    } catch (LicenseFileException e) {
      // A raw license that cannot be loaded is treated as failing integrity rather than as an
      // error for the caller.
      return false;
    } catch (SecurityException e) {
      // loadInstance refuses a signature that does not verify
      return false;
    }
  }

  /**
   * Rejects a license whose uid is already stored, whose Product is not the expected product name,
   * or whose Type is not evaluation, production, preproduction or missioncritical, logging the
   * reason at debug level. The string checks are exact, so letter case must match.
   */
  public static boolean isSupportedLicense(Map licData) throws LicenseFileException {

    if (License.count("byUid", licData.get("uid")) > 0) {
      Logger.debug("The license file has already been uploaded before.");
      return false;
    }

    if (!"LiveRebelCommandCenter".equals(licData.get("Product"))) {
      Logger.debug("The license file is not a LiveRebel Command Center product.");
      return false;
    }
    
    if (!("evaluation".equals(licData.get("Type")) || "production".equals(licData.get("Type")) || "preproduction".equals(licData
        .get("Type")) || "missioncritical".equals(licData.get("Type")))) {
      Logger.debug("The license file is not a valid LiveRebel License.");
      return false;
    }

    return true;
  }

  /**
   * An evaluation license counts only when it is the sole stored license, and then its seats are
   * returned without checking dates or integrity; otherwise only active non-evaluation licenses
   * add up. Example: a lone 5-seat evaluation gives 5, while that evaluation plus an active
   * 10-seat production license gives 10.
   */
  public static long getMaxSeats() {
    long maxSeats = 0;
    List<License> licenses = License.findAll();
    if (licenses.size() == 1) {
      License lic = licenses.get(0);
      if (lic.isEvaluation()) {
        return lic.seats;
      }
    }
    for (License lic : licenses) {
      if (lic.isActive() && !lic.isEvaluation()) {
        maxSeats += lic.seats;
      }
    }
    return maxSeats;
  }

  @Override
  public String toString() {
    return "License [uid=" + uid + ", licensee=" + licensee + ", licenseeEmail=" + licenseeEmail + ", organization=" + organization
        + ", seats=" + seats + ", uploaded=" + uploaded + ", validFrom=" + validFrom + ", validUntil=" + validUntil + ", type=" + type
        + "]";
  }

  // Compares as Timestamps when either side is one, since Timestamp and Date do not compare symmetrically
  private static int compare(Date d1, Date d2) {
    // Example: a Timestamp and a plain Date holding the same milliseconds turn the Date into a
    // Timestamp, and the comparison returns 0.
    if (d1 instanceof java.sql.Timestamp) {
      if (!(d2 instanceof java.sql.Timestamp)) {
        d2 = new Timestamp(d2.getTime());
      }
    } else {
      if (d2 instanceof java.sql.Timestamp) {
        d1 = new Timestamp(d1.getTime());
      }
    }
    return d1.compareTo(d2);
  }

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public String getLicensee() {
    return licensee;
  }

  public void setLicensee(String licensee) {
    this.licensee = licensee;
  }

  public String getLicenseeEmail() {
    return licenseeEmail;
  }

  public void setLicenseeEmail(String licenseeEmail) {
    this.licenseeEmail = licenseeEmail;
  }

  public String getOrganization() {
    return organization;
  }

  public void setOrganization(String organization) {
    this.organization = organization;
  }

  public int getSeats() {
    return seats;
  }

  public void setSeats(int seats) {
    this.seats = seats;
  }

  public Date getUploaded() {
    return uploaded;
  }

  public void setUploaded(Date uploaded) {
    this.uploaded = uploaded;
  }

  public Date getValidFrom() {
    return validFrom;
  }

  public void setValidFrom(Date validFrom) {
    this.validFrom = validFrom;
  }

  public Date getValidUntil() {
    return validUntil;
  }

  public void setValidUntil(Date validUntil) {
    this.validUntil = validUntil;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public byte[] getRawLicense() {
    return rawLicense;
  }

  public void setRawLicense(byte[] rawLicense) {
    this.rawLicense = rawLicense;
  }

}
