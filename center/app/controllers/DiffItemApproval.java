/*
 * Records one user's approval decision and comment on a single item of the diff between two
 * versions of an application. It looks up both versions and reuses the stored Diff between them or
 * creates one. It then reuses that diff's comment for the descriptor or adds a new one, overwrites
 * its fields with the request values, the connected author and the current time, saves both, and
 * replies with empty text.
 */
package controllers;

import java.util.Date;

import models.Diff;
import models.DiffItemComment;
import models.Version;

import play.mvc.Controller;
import play.mvc.With;

@With(Secure.class)
public class DiffItemApproval extends Controller {
	public static void addComment(String appName,
			String from, String to, int descriptor, boolean approved,
			String comment, String description) {
		Version fromVersion = Version.get(appName, from);
		Version toVersion = Version.get(appName, to);
		if (fromVersion == null) {
			error(400, "ERROR: You need to provide a valid fromVersion");
		}
		if (toVersion == null) {
			error(400, "ERROR: You need to provide a valid toVersion");
		}
		Diff diff = Diff.findByVersions(fromVersion, toVersion);
		if (diff == null) {
			diff = new Diff(fromVersion, toVersion);
		}
		
		DiffItemComment itemComment = diff.findDiffItemCommentByDescriptor(descriptor);
		if (itemComment == null) {
			itemComment = new DiffItemComment();
			diff.diffItems.add(itemComment);
		}
		
			itemComment.approved = approved;
			itemComment.descriptor = descriptor;
			itemComment.description = description;
			itemComment.author = LRSecurity.connected();
			itemComment.comment = comment;
			itemComment.diff = diff;
			itemComment.lastUpdated = new Date();
			// The diff is saved before the comment, so a newly created Diff is stored before the
			// comment that points to it.
			diff.save();
			itemComment.save();
			
			renderText("");
		}
}
