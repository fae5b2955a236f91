/*
 * Keeps a snapshot of how many agents are connected, how many licensed seats exist and when the
 * licenses expire. A job refreshes the snapshot at application start and hourly by replacing the
 * volatile static instance. getInstance triggers a synchronous refresh if no snapshot exists yet
 * and throws if that still fails. Callers compare connected servers against the soft limit (seats)
 * and the derived hard limit.
 */
package controllers.util;

import java.util.List;

import models.License;
import models.Server;

import play.Logger;
import play.jobs.Every;
import play.jobs.Job;
import play.jobs.OnApplicationStart;

@SuppressWarnings({ "FieldCanBeLocal" })
public class LicensingInfo {

  /** Time in days, when license expiration warnings should be printed. */
  private static final int EXPIRATION_WARNING_IN_DAYS = 31;

  private static volatile LicensingInfo instance;

  private int connectedServersCount;
  private int softlimit;
  private int hardlimit;
  // Days until the latest expiry, or null when there is no expiry date or it is 31 or more days
  // away.
  private Integer expireInDays;
  
  public static LicensingInfo getInstance() {
    if (instance == null) {
      try {
        // Runs the refresh job and waits for it; failures are logged at debug and then reported as
        // IllegalStateException below.
        refreshAndWait();
      } catch (Exception e) {
        Logger.debug(e, "Problem initializing the licensing.");
      }
      if (instance == null) {
        throw new IllegalStateException("Licensing info is not set yet.");
      } 
    }
    return instance;
  }

  private LicensingInfo(int noConnectedServers, int noValidLicenses, Integer expireInDays) {
    this.connectedServersCount = noConnectedServers;
    this.softlimit = noValidLicenses;
    this.expireInDays = expireInDays;

    hardlimit = getHardLimit(softlimit);
  }

  /**
   * Computes the hard limit of connected servers allowed for the given soft limit.
   *
   * @param softlimit nr of licenses.
   * @return high watermark.
   */
  private int getHardLimit(int softlimit) {
    if (softlimit < 0) {
      throw new IllegalArgumentException("Softlimit cannot be < 0");
    }
    switch (softlimit) {
      case 1:
        return 2;
      case 2:
        return 4;
      case 3:
        return 5;
      default:
        // Beyond three seats the margin is 15% rounded up but at least 5: 0 gives 5, 10 gives 15,
        // 40 gives 46.
        return (int) (softlimit + Math.max(5, Math.ceil(softlimit * 0.15)));
    }
  }

  public int getConnectedServersCount() {
    return connectedServersCount;
  }

  public int getSoftlimit() {
    return softlimit;
  }

  public Integer getExpireInDays() {
    return expireInDays;
  }

  // True while fewer servers are connected than the hard limit; reaching it exactly leaves no
  // slot.
  public boolean hasAvailableSlots() {
    if (this.getConnectedServersCount() < hardlimit) {
      return true;
    }
    return false;
  }

  public boolean isSoftlimitExceeded() {
    if (this.getConnectedServersCount() > softlimit) {
      return true;
    }
    return false;
  }

  public static void refreshAndWait() throws Exception {
    new RefreshJob().now().get();
  }

  @OnApplicationStart
  @Every("1h")
  public static class RefreshJob extends Job {

    @Override
    public void doJob() throws Exception {
      refreshNow();
    }
  }

  // Synchronized so the hourly job and a refresh triggered by getInstance do not build snapshots
  // at the same time.
  public static synchronized void refreshNow() {
    int noConnectedServers = (int) Server.countConnectedDaemons();

    List<License> allLicenses = License.findAll();
    Long lastValidUntil = null;
    int maximumSeats = 0;
    
    // a single active evaluation license is used as it is
    if (allLicenses.size() == 1 && allLicenses.get(0).isEvaluation() && allLicenses.get(0).isActive())
    {
      lastValidUntil = (allLicenses.get(0).validUntil == null) ? null : allLicenses.get(0).validUntil.getTime();
      maximumSeats = allLicenses.get(0).seats;
    } else {
      // sum the seats of the active non-evaluation licenses and take the latest expiry
      for (License license : allLicenses) {
        // Evaluation licenses are skipped here, so when there are two or more licenses an
        // evaluation one adds no seats.
        if (license.isActive() && !license.isEvaluation()) {
          maximumSeats += license.seats;

          Long validUntil = (license.validUntil == null) ? null : license.validUntil.getTime();
          if (validUntil != null && (lastValidUntil == null || validUntil > lastValidUntil)) {
            lastValidUntil = validUntil;
          }
        }
      }
    }
    Logger.debug("Number of valid licenses: %d", maximumSeats);

    Integer expireInDays = null;
    if (lastValidUntil != null) {
      long delta = lastValidUntil - System.currentTimeMillis();
      // Integer division truncates: 10.9 days left gives 10, and an expiry two days past gives -2,
      // which is still below 31 and reported.
      int deltaInDays = (int) (delta / (1000L * 60 * 60 * 24));
      if (deltaInDays < EXPIRATION_WARNING_IN_DAYS) {
        Logger.debug("The license will expire in %d days.", deltaInDays);
        expireInDays = deltaInDays;
      }
    }

    // populate the instance
    instance = new LicensingInfo(noConnectedServers, maximumSeats, expireInDays);
    // print warning if soft limit is exceeded at the moment
    if (instance.isSoftlimitExceeded()) {
      Logger.info("Soft limit of the licenses is exceeded! Maximum seats is %d and there are %d servers connected", maximumSeats, noConnectedServers);
    }
  }

}
