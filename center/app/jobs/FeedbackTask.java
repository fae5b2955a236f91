/*
 * Pairs a feedback file with an id drawn from a synchronized process-wide counter that starts at
 * 0.
 */
package jobs;

import java.io.File;

public class FeedbackTask {

	private static long lastId = 0;

	private static synchronized long createId() {
		return lastId++;
	}

	public long id;
	public File file;

	public FeedbackTask(File file) {
		this.file = file;
		this.id = createId();
	}

	public FeedbackTask() {
	}

}
