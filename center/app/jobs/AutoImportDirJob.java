/*
 * Polls the auto-import directory and imports each archive dropped there. Initializer schedules it
 * on start, every 1 second in test mode and every 5 otherwise. Listed files, minus failure markers
 * and the readme, are checked in process and then handed to an ArchiveHandlerJob that is run and
 * awaited. An imported file is logged as an event and deleted. An InvalidZipException means the
 * archive may still be arriving, so the file is left for the next poll. Any other failure renames
 * the file with a .failed suffix and writes the reason next to it.
 */
package jobs;

import com.talnolio.liverebel.util.LiveRebelXml;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import models.Event;
import models.EventType;
import models.exceptions.ArchiveException;
import models.exceptions.InvalidZipException;
import models.util.ArchiveUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

import play.Logger;
import play.Play;
import play.db.jpa.NoTransaction;
import play.jobs.Job;
import play.jobs.OnApplicationStart;

import util.FileUtil;

@NoTransaction
public class AutoImportDirJob extends Job implements FilenameFilter {
	private static final String SUFFIX_FAILED = ".failed";
	private static final String SUFFIX_REASON = ".reason";
	private static final String README = "readme.txt";

	/**
	 * Validates and stores one archive. Any Throwable is returned inside the Maybe instead of
	 * thrown, and process rethrows it through getValueOrThrowException.
	 */
	public static class ArchiveHandlerJob extends Job<Maybe<LiveRebelXml>> {
		private File file;

		public ArchiveHandlerJob(File file) {
			this.file = file;
		}

		@Override
		public Maybe<LiveRebelXml> doJobWithResult() {
			try {
				LiveRebelXml liveRebelData = ArchiveUtil.validate(file);
				ArchiveUtil.store(file, liveRebelData);
				return new Maybe<LiveRebelXml>(liveRebelData);
			} catch (Throwable t) {
				return new Maybe<LiveRebelXml>(t);
			}
		}
	}

	@OnApplicationStart
	public static class Initializer extends Job {
		@Override
		public void doJob() throws Exception {
			AutoImportDirJob job = new AutoImportDirJob();
			if ("test".equals(Play.id)) {
				job.every(1);
			} else {
				job.every(5);
			}
		}
	}

	public static final File DIR = new File("auto-import").getAbsoluteFile();

	/**
	 * Holds file names already reported as not yet valid, so the waiting message is logged once
	 * per name rather than on every poll.
	 */
	private final Set<String> knownInvalidArchives = new HashSet<String>();

	public AutoImportDirJob() {
	}

	@Override
	public void doJob() throws Exception {
		File[] files = DIR.listFiles(this);
		// listFiles returns null when the directory is missing or cannot be read. The directory is
		// then prepared and files are looked at from the next poll on.
		if (files == null) {
			try {
	      FileUtil.prepareDirectory(DIR);
			} catch (Exception e) {
				Logger.error("Could not prepare auto-import directory: %s", e.getMessage());
			}
			return;
		}
		for (File file : files) {
			final String name = file.getName();
			boolean invalidArchiveFound = false;
			try {
				final LiveRebelXml liveRebelYml = process(file);
				Logger.info("Processed '%s' successfully: %s %s found.", file.getName(), liveRebelYml.getApplicationId(), liveRebelYml.getVersionId());
				Event.add(EventType.AUTOIMPORT, liveRebelYml.getApplicationId(), liveRebelYml.getVersionId(), file.getName());
				// The file is removed only after a successful import. Files that fail with
				// InvalidZipException stay in place to be retried.
				if (file.exists() && !file.delete()) {
					Logger.error("Could not delete '%s'.", file.getName());
				}
			} catch (InvalidZipException e) {
				Logger.debug("Processing '%s' failed: %s trying again later.", name, e.getMessage());
				if (!knownInvalidArchives.contains(name)) {
					Logger.info("Waiting for '%s' to become a valid archive...", name);
					knownInvalidArchives.add(name);
				}
				invalidArchiveFound = true;
			} catch (ArchiveException e) {
				Logger.error("Processing '%s' failed: %s", name, e.getMessage());
				Event.add(EventType.AUTOIMPORT_FAILED, name, e.getMessage());
				onFailure(file, e.getMessage());
			} catch (Throwable t) {
				Logger.error(t, "Processing '%s' failed:", name);
				Event.add(EventType.AUTOIMPORT_FAILED, t, name, t.getMessage());
        onFailure(file, ExceptionUtils.getStackTrace(t));
			}
			// Any outcome other than an invalid archive, success or permanent failure, forgets the
			// name. A later file with the same name then logs its waiting message again.
			if (!invalidArchiveFound) {
				knownInvalidArchives.remove(name);
			}
		}
	}

	/**
	 * Matching uses contains, not endsWith, so numbered copies such as app.war.failed_2 and
	 * app.war.reason_2 are also skipped.
	 */
	public boolean accept(File dir, String name) {
		if (name.contains(SUFFIX_FAILED) || name.contains(SUFFIX_REASON) || name.equals(README)) {
			return false;
		} else {
			return true;
		}
	}

	private static void onFailure(File file, String reason) throws IOException {
		File failedFile = new File(file + SUFFIX_FAILED);
		File reasonFile = new File(file + SUFFIX_REASON);
		int counter = 0;
		// Both names must be free. If app.war.failed exists, the pair app.war.failed_1 and
		// app.war.reason_1 is tried, then _2, and so on.
		while (failedFile.exists() || reasonFile.exists()) {
			counter++;
			failedFile = new File(file + SUFFIX_FAILED + "_" + counter);
			reasonFile = new File(file + SUFFIX_REASON + "_" + counter);
		}
		// Directories reach this point too, because process rejects them with an ArchiveException.
		if (file.isFile()) {
			FileUtils.moveFile(file, failedFile);
		} else {
			FileUtils.moveDirectory(file, failedFile);
		}
		FileUtils.writeStringToFile(reasonFile, reason + SystemUtils.LINE_SEPARATOR);
	}

	private LiveRebelXml process(File file) throws Throwable {
		if (file.isDirectory()) {
			throw new ArchiveException("Directory found - only acrhives are allowed.");
		}
		if (!hasValidExtension(file.getName())) {
			throw new ArchiveException("Invalid file extension - only .jar, .war and .ear are allowed.");
		}

		// now() schedules the handler job and get() blocks until it has finished.
		return new ArchiveHandlerJob(file).now().get().getValueOrThrowException();
	}

	private static boolean hasValidExtension(String name) {
    name = name.toLowerCase();
    // This is true when the lower-cased name ends in .jar, .war or .ear, so APP.WAR is accepted.
    return !(!name.endsWith(".jar") && !name.endsWith(".war") && !name.endsWith(".ear"));
	}

}
