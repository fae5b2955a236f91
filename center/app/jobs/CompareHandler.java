/*
 * Compares two versions of an application and caches the diff results. add and waitFor queue a
 * CompareTask on a single static TaskExecutor, which calls handle on a CompareHandler. handle
 * loads both versions, waits for their scanning and runs DiffProvider. It stores the result and
 * its reverse in the static ResultCache, or stores the error instead. getResult only reads the
 * cache, while waitFor also runs the comparison and blocks when nothing usable is cached.
 * Comparing a version with itself returns an empty result without any work.
 */
package jobs;

import com.talnolio.liverebel.diff.DiffClassesFactory;
import com.talnolio.liverebel.diff.DiffException;
import com.talnolio.liverebel.diff.DiffProvider;
import com.talnolio.liverebel.diff.input.DiffClass;
import com.talnolio.liverebel.diff.input.DiffClasses;
import com.talnolio.liverebel.diff.input.DiffResource;
import com.talnolio.liverebel.diff.input.DiffVersion;
import com.talnolio.liverebel.diff.result.DiffResult;
import com.talnolio.liverebel.diff.result.impl.DiffResultImpl;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

import jobs.archive.TaskExecutor;
import jobs.archive.TaskHandler;

import models.Resource;
import models.Version;
import models.util.CompareZipHelper;
import models.util.ZipHelper;

import play.Logger;
import play.db.jpa.JPA;

public class CompareHandler implements TaskHandler<CompareTask> {

	private static final DiffResult EMPTY_RESULT = new DiffResultImpl(Collections.EMPTY_LIST);

	private static final TaskExecutor<CompareTask> executor = new TaskExecutor<CompareTask>(new CompareHandler());
	/**
	 * Keyed by task; each value holds either a diff result or the exception that stopped the
	 * comparison.
	 */
	private static final ResultCache<CompareTask, Maybe<DiffResult>> cache = new ResultCache<CompareTask, Maybe<DiffResult>>();

	public static DiffResult waitFor(CompareTask task) throws Throwable {
		if (task.oldVersionId.equals(task.newVersionId)) {
			return EMPTY_RESULT;
		}
		DiffResult result;

		Maybe<DiffResult> maybe = cache.get(task);
		// A missing entry or a cached error both lead to a fresh run. The caller blocks on the
		// handle returned by add until the executor has run the task, then reads the cache, which
		// rethrows if this run failed too.
		if (maybe == null || maybe.isError()) {
			Logger.info("Waiting for %s %s and %s being compared...", task.applicationId, task.oldVersionId, task.newVersionId);
			executor.add(task).get();
			result = doGetResult(task);
		} else {
			Logger.debug("Comparison of %s %s and %s found from cache.", task.applicationId, task.oldVersionId, task.newVersionId);
			result = maybe.getValue();
		}
		return result;
	}

	/**
	 * Never schedules work: returns null when the comparison has not been cached yet.
	 */
	public static DiffResult getResult(CompareTask task) throws Throwable {
		if (task.oldVersionId.equals(task.newVersionId)) {
			return EMPTY_RESULT;
		}
		return doGetResult(task);
	}

	private static DiffResult doGetResult(CompareTask task) throws Throwable {
		Maybe<DiffResult> maybe = cache.get(task);
		if (maybe == null) {
			return null;
		}
		// A cached error is thrown once and then removed, so a later getResult returns null and a
		// later waitFor computes again.
		if (maybe.isError()) {
			cache.delete(task);
			throw maybe.getException();
		}
		return maybe.getValue();
	}

	public static void add(CompareTask task) throws InterruptedException, ExecutionException {
		Logger.info("Scheduled %s %s and %s to be compared.", task.applicationId, task.oldVersionId, task.newVersionId);
		executor.add(task);
	}

	/**
	 * Reports only whether the executor still holds the task; it says nothing about whether a
	 * result is cached.
	 */
	public static boolean isRunning(CompareTask task) {
		return executor.contains(task);
	}

	/**
	 * Every Throwable is caught and stored in the cache. Callers waiting in waitFor then receive
	 * the failure through doGetResult instead of the executor.
	 */
	@Override
	public void handle(CompareTask task) throws Exception {
		try {
			doHandle(task);
		} catch (Throwable t) {
			Logger.error(t, "Failed to compare %s %s and %s:", task.applicationId, task.oldVersionId, task.newVersionId);
			cache.set(task, new Maybe<DiffResult>(t));
		}
	}

	private void doHandle(CompareTask task) throws Exception {
		Version oldVersion = Version.get(task.applicationId, task.oldVersionId);
		Version newVersion = Version.get(task.applicationId, task.newVersionId);

		// The archive file paths are read before the entity manager is cleared. They are used
		// later to explain a DiffException.
		File oldFile = oldVersion.getArchive().getFile();
		File newFile = newVersion.getArchive().getFile();

		// Clearing detaches every entity loaded so far, including both versions, from the current
		// EntityManager.
		JPA.em().clear();

		oldVersion.waitForScanning();
		newVersion.waitForScanning();

		Logger.info("Comparing %s and %s...", oldVersion, newVersion.getDisplayName());

		long start = System.currentTimeMillis();
		CompareZipHelper helper = null;
		try {
			helper = new CompareZipHelper(oldVersion, newVersion);

			DiffResult result = DiffProvider.process(new DiffVersionImpl(helper, oldVersion), new DiffVersionImpl(helper, newVersion));
			long time = System.currentTimeMillis() - start;
			Logger.info("Compared %s and %s in %d ms.", oldVersion, newVersion.getDisplayName(), time);
			cache.set(task, new Maybe<DiffResult>(result));
			// The reverse is cached as well, so comparing 2.0 with 1.0 after 1.0 with 2.0 is
			// served from the cache.
			cache.set(task.getReverse(), new Maybe<DiffResult>(result.getReverse()));
		} catch (DiffException e) {
			Exception helpful = null;
			// When an archive file is missing, the DiffException is replaced by an
			// IllegalStateException naming the missing file. The old version is checked first.
			if (!oldFile.exists()) {
				helpful = new IllegalStateException(String.format("Could not find archive of version %s %s at %s.", task.applicationId, task.oldVersionId, oldFile));
			} else if (!newFile.exists()) {
				helpful = new IllegalStateException(String.format("Could not find archive of version %s %s at %s.", task.applicationId, task.newVersionId, newFile));
			} else {
				Logger.debug("Both archives were found.");
			}
			if (helpful != null) {
				Logger.debug(e, "Ignoring the following error as one of the archives was not found:");
				throw helpful;
			}
			throw e;
		} finally {
			// The helper is closed on success and on failure alike.
			if (helper != null) {
				helper.close();
			}
		}
	}

	/**
	 * Presents one stored version to the diff library. Resources are looked up by version id and
	 * given the shared zip helper, and class data is built once in the constructor.
	 */
	private static class DiffVersionImpl implements DiffVersion {

		private String id;
		private DiffClasses classes;
		private ZipHelper helper;

		public DiffVersionImpl(ZipHelper helper, Version version) {
			this.helper = helper;
			this.id = version.id;
			classes = DiffClassesFactory.getClasses(
					this,
					version.application.type.toUpperCase(),
					Resource.findModulePaths(version),
					version.getDisplayName());
		}

		@Override
		public Collection<? extends DiffResource> getRoots() {
			// The roots are the resources of this version that have no parent.
			return Resource.setZipHelper(Resource.findParentless(id), helper);
		}

		@Override
		public DiffResource getResource(String path) {
			return Resource.setZipHelper(Resource.findByName(id, path), helper);
		}

		@Override
		public DiffClass getClass(String path) {
			return classes.getClass(path);
		}

	}

}
