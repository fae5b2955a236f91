/*
 * Runs the hot-patch activation on one server by calling activateVersion for the activation's
 * application. A failure is logged, passed to checkCritical, and returned as false.
 */
package jobs.update.hotpatch;

import jobs.update.BaseStep;

public class Activate extends BaseStep {


	@Override
	public boolean run() {
		log.info("Executing version change on %s...", server.getName());
		try {
			server.getCommands().activateVersion(activation.getApplicationId());
		} catch (Exception e) {
			log.error(e, "Could not execute version change on %s:", server.getName());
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
