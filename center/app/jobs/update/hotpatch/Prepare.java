/*
 * Prepares a hot-patch version change on one server using the activation's application, version
 * and timeout. undo reverts it through undoActivateVersion.
 */
package jobs.update.hotpatch;

import jobs.update.BaseStep;

public class Prepare extends BaseStep {


	@Override
	public boolean run() {
		log.info("Preparing version change on %s...", server.getName());
		try {
			server.getCommands().prepareVersion(
					activation.getApplicationId(),
					activation.getVersionId(),
					activation.getTimeout());
		} catch (Exception e) {
			log.error(e, "Could not prepare version change on %s:", server.getName());
			// The exception goes to checkCritical before run returns false.
			checkCritical(e);
			return false;
		}
		return true;
	}

	@Override
	public void undo() {
		log.info("Undoing %s on %s...", activation.getApplicationId(), server.getName());
		try {
			server.getCommands().undoActivateVersion(activation.getApplicationId());
		} catch (Exception e) {
			log.error(e, "Could not undo version change on %s:", server.getName());
			// A failed undo only logs and calls setCritical; nothing is thrown to the caller.
			setCritical();
		}
	}
}
