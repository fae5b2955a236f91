/*
 * Sends the activation's version to the server in one updateVersion call bounded by the activation
 * timeout; failures go through checkCritical and return false, and there is no undo.
 */
package jobs.update.hotpatch;

import jobs.update.BaseStep;

public class Update extends BaseStep {


	@Override
	public boolean run() {
		log.info("Updating version...");
		try {
			server.getCommands().updateVersion(
					activation.getApplicationId(),
					activation.getVersionId(),
					activation.getTimeout());
		} catch (Exception e) {
			log.error(e, "Could not update version:");
			checkCritical(e);
			return false;
		}
		return true;
	}

	@Override
	public void undo() {
		/* no undo */
	}

}
