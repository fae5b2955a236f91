/*
 * Lets a server accept requests again. undo blocks new sockets and waits until they are blocked,
 * bounded by the activation timeout in milliseconds; this mirrors BlockRequests.
 */
package jobs.update.offline;

import jobs.update.BaseStep;
import jobs.update.EventHelper;

public class UnblockRequests extends BaseStep {


	@Override
	public boolean run() {
		log.info("Resuming incoming requests on %s...", server.getName());
		try {
			server.getCommands().unblockSockets();
		} catch (Exception e) {
			log.error(e, "Could not resume incoming requests:");
			return false;
		}
		return true;
	}

	@Override
	public void undo() {
		final long timeout = activation.getTimeout();
		
		log.info("Pausing incoming requests on %s (timeout: %d seconds)...", server.getName(), timeout / 1000);
		try {
			server.getCommands().blockNewSockets();
			log.info("Waiting until all requests are paused on %s...", server.getName());
			EventHelper.waitSocketsAreBlocked(server, timeout);
		} catch (Exception e) {
			log.error(e, "Could not pause incoming requests:");
			// An undo failure sets the activation critical instead of reporting a result, because
			// undo returns nothing.
			activation.setCritical();
		}
	}
}
