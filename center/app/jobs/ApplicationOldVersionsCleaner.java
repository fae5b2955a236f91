/*
 * Every four hours, walks all applications with auto-cleanup enabled and deletes versions that are
 * both older than the application's hour limit and past its count of versions to keep. Each
 * application's versions are sorted newest first by adding date. A running count of dated versions
 * already passed decides whether the keep quota is met, and a version with active deployments is
 * never deleted but still counts. An exception anywhere ends the whole run and is only logged.
 */
package jobs;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import models.Application;
import models.Version;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.comparators.ComparableComparator;
import org.apache.commons.collections.comparators.NullComparator;
import org.apache.commons.collections.comparators.ReverseComparator;
import org.apache.commons.collections.comparators.TransformingComparator;
import org.apache.commons.lang.time.DateUtils;

import play.Logger;
import play.jobs.Every;
import play.jobs.Job;

@Every ("4h")
public class ApplicationOldVersionsCleaner extends Job<Void> {
	// Sorts by adding date, newest first
	private static Comparator<Version> VERSIONS_COMPARATOR = new TransformingComparator(
	    new Transformer() {
		    // The sort key is the adding date, which may be null. The NullComparator, built with
		    // nullsAreHigh false, places undated versions before all dated ones.
		    @Override public Object transform(Object object) {
			    Version version = (Version) object;
			    return version.added;
		    }
	    },
	    new NullComparator(new ReverseComparator(new ComparableComparator()), false)
	);

	@Override
  public void doJob() throws Exception {
	  try {
	    Logger.debug("Starting to clean old versions of applications");
	    List<Application> apps = Application.findAll();
	    Date now = new Date();
	    for (Application application : apps) {
	      if (!application.autoCleanupEnabled) {
		      Logger.trace("Cleaning old versions of application " + application.id + " is not enaled");
		      continue;
	      }
	      Integer keepVersionsCount = application.keepVersionsCount;
	      Integer cleanupOlder = application.cleanupOlder;
	      Date canDeleteOlderDate = cleanupOlder == null ? null : DateUtils.addHours(now, -cleanupOlder);
	      List<Version> versions = application.versions;
	      // Collections.sort reorders the list held by the application itself, not a copy.
	      Collections.sort(versions, VERSIONS_COMPARATOR);
	      int newerVersionsCount = 0;
	      int deletedVersionsCount = 0;
        for (Version version : versions) {
        	// Undated versions are skipped and do not raise newerVersionsCount, so they never
        	// count toward the kept versions.
        	if (version.added == null) {
        		Logger.trace("Not cleaning version %s of application %s because adding date is unknown", version.id, application.id);
        		continue;
	        }
        	long activeDeploymentsCount = version.getActiveDeploymentsCount();
        	if (activeDeploymentsCount > 0) {
		        String message = "Not cleaning version %s of application %s because it has %s active deployment" + (activeDeploymentsCount > 1 ? "s" : "");
		        Logger.trace(message, version.id, application.id, activeDeploymentsCount);
        		newerVersionsCount++;
        		continue;
	        }
        	boolean oldEnough = canDeleteOlderDate == null || version.added.before(canDeleteOlderDate);
        	if (!oldEnough) {
        		Logger.trace("Not deleting version %s added at %s - because not added before %s", version.id, version.added, canDeleteOlderDate);
	        } else if (keepVersionsCount == null || newerVersionsCount >= keepVersionsCount) {
        		Logger.info("Deleting version " + version.id + " added at " + version.added + " -" + (cleanupOlder != null ? (" added more than " + cleanupOlder + "" + " hours ago (before " + canDeleteOlderDate + ") and") : ("")) + " older than " + newerVersionsCount + " newer versions (must keep " + keepVersionsCount + " versions)");
		        version.delete();
		        deletedVersionsCount++;
	        } else {
		        Logger.trace("Not deleting version %s added at %s - because not seen enough old versions %s < %s ", version.id, version.added, newerVersionsCount, keepVersionsCount);
	        }
	        // The count also grows for versions that were deleted or were too young. It therefore
	        // counts all dated versions passed, not only the ones kept.
	        newerVersionsCount++;
        }
        Logger.info("Deleted %s old versions of application %s", deletedVersionsCount, application.id);
	    }
	  } catch (Exception e) {
		  // Because the catch is outside the loop, one failing application stops cleanup of the
		  // applications after it.
		  Logger.error(e, "Cleanup failed");
	  }
  }

}
