/*
 * Sends feedback files to a configured URL in the background and records each outcome by task id.
 * add wraps a file in a task with a fresh id and hands it to a shared task executor, which later
 * calls handle. Callers poll contains to see whether the executor still holds the task, and
 * getResult to read the cached outcome.
 */
package jobs;

import java.io.File;
import java.io.IOException;

import jobs.archive.TaskExecutor;
import jobs.archive.TaskHandler;

import models.Event;
import models.EventType;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import play.Logger;
import play.Play;

public class FeedbackSender implements TaskHandler<FeedbackTask> {
	private static final TaskExecutor<FeedbackTask> executor = new TaskExecutor<FeedbackTask>(new FeedbackSender());
	private static final ResultCache<Long, Maybe<?>> cache = new ResultCache<Long, Maybe<?>>();

	public static Long add(File file) {
		FeedbackTask task = new FeedbackTask(file);
		executor.add(task);
		return task.id;
	}

	public static boolean contains(Long id) {
		for (FeedbackTask task : executor.getTasks()) {
			if (id.equals(task.id)) {
				return true;
			}
		}
		return false;
	}

	public static Maybe<?> getResult(Long id) {
		return cache.get(id);
	}

	@Override
	public void handle(FeedbackTask task) {
		Logger.debug("Sending feedback (%d): %s", task.id, task.file);
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost method = new HttpPost(Play.configuration.getProperty("feedback.url"));
			MultipartEntity reqEntity = new MultipartEntity();
			// The file is sent as a multipart part named lr-feedback with a generic binary content
			// type.
			FileBody fileBody = new FileBody(task.file, "lr-feedback", "application/octet-stream", null);
			reqEntity.addPart("lr-feedback", fileBody);
			method.setEntity(reqEntity);
			HttpResponse response = client.execute(method);
			if (response.getEntity() != null) {
				// The response body is consumed before the status is checked, so its content is
				// released on both the success and the error path.
				EntityUtils.consume(response.getEntity());
			}
			if (response.getStatusLine() == null) {
				throw new IOException("Status code 200 expected instead I got null status line");
			} else if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException("Status code 200 expected instead of " + response.getStatusLine().getStatusCode() + ".");
			}
			// Success stores a Maybe holding an empty string; every failure path stores the caught
			// exception under the same task id instead.
			cache.set(task.id, new Maybe<String>(""));
			Event.add(EventType.FEEDBACK);
		} catch (IOException e) {
			String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
			cache.set(task.id, new Maybe<Object>(e));
			Logger.error("Failed to send feedback: %s", msg);
			Event.add(EventType.FEEDBACK_FAILED, msg);
		} catch (Throwable e) {
			cache.set(task.id, new Maybe<Object>(e));
			Logger.error(e, "Failed to send feedback:");
			Event.add(EventType.FEEDBACK_FAILED, e, e.getMessage());
		}
	}

}
