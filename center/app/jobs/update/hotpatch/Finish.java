/*
 * Finishes a hot-patch version change on one server with finishActivateVersion; as a one-way step
 * it has no undo.
 */
package jobs.update.hotpatch;

import jobs.update.OneWayStep;

public class Finish extends OneWayStep {


	@Override
	public boolean run() {
		log.info("Finishing version change on %s...", server.getName());
		try {
			server.getCommands().finishActivateVersion(activation.getApplicationId());
		} catch (Exception e) {
			log.error(e, "Could not finish version change on %s:", server.getName());
			// A failure only logs and calls setCritical, so run returns true on every path.
			setCritical();
		}
		return true;
	}
}
