/*
 * Stops a server from taking new requests and waits until its sockets report blocked. undo
 * unblocks them; UnblockRequests performs the same two actions with run and undo swapped.
 */
package jobs.update.offline;

import jobs.update.BaseStep;
import jobs.update.EventHelper;

public class BlockRequests extends BaseStep {


	@Override
	public boolean run() {
		// The timeout is in milliseconds, since the log divides it by 1000: 30000 shows as 30
		// seconds. The same value bounds the wait for blocking.
		final long timeout = activation.getTimeout();
		
		log.info("Pausing incoming requests on %s (timeout: %d seconds)...", server.getName(), timeout / 1000);
		try {
			server.getCommands().blockNewSockets();
			log.info("Waiting until all requests are paused on %s...", server.getName());
			EventHelper.waitSocketsAreBlocked(server, timeout);
		} catch (Exception e) {
			log.error(e, "Could not pause incoming requests:");
			return false;
		}
		return true;
	}

	@Override
	public void undo() {
		log.info("Resuming incoming requests on %s...", server.getName());
		try {
			server.getCommands().unblockSockets();
		} catch (Exception e) {
			log.error(e, "Could not resume incoming requests:");
			// A failed unblock marks the whole activation critical, because undo returns no
			// result.
			activation.setCritical();
		}
	}
}
