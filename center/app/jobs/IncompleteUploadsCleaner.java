/*
 * Job that runs every seven minutes and deletes entries in the uploads temp directory last
 * modified more than fifteen minutes ago. It skips the run when no path is set, and it logs a
 * warning when the path is missing or is not a directory.
 */
package jobs;

import controllers.Uploads;

import java.io.File;

import org.apache.commons.io.FileUtils;

import play.Logger;
import play.jobs.Every;
import play.jobs.Job;

@Every("7mn")
public class IncompleteUploadsCleaner extends Job<Void> {

	@Override
	public void doJob() throws Exception {
		String tmpDirPath = Uploads.tempDirPath;
		if (tmpDirPath == null) {
			return;
		}
		Logger.debug("Starting cleaning up incomplete uploads.");
		File dir = new File(tmpDirPath);
		if (dir.exists() == false || dir.isDirectory() == false) {
			Logger.warn(String.format("Tmp dir for incomplete uploads doesn't exist or not a dir: %s", tmpDirPath));
		} else {
			long time = System.currentTimeMillis();
			try {
				for (File f : dir.listFiles()) {
					// 15 * 60 * 1000 is 900000 ms, and the cutoff uses a time read once per run.
					if (f.lastModified() < time - 15 * 60 * 1000) { //15mn
						Logger.debug(String.format("Cleaning incomplete upload file at %s", f.getAbsolutePath()));
						FileUtils.deleteQuietly(f);
					}
				}
			} catch (Exception e) {
				Logger.warn(e, "Got %s when cleaning up incomplete uploads.", e);
			}
		}		
	}
	
}
