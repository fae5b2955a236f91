/*
 * Stops a server using Start's stop timeout. undo restarts it and waits for it to connect using
 * Start's start timeout, and marks the activation critical if that fails.
 */
package jobs.update.offline;

import jobs.update.BaseStep;

import models.ServerCommands;

public class Stop extends BaseStep {


	@Override
	public boolean run() {
		log.info("Stopping server %s...", server.getName());
		try {
			server.getCommands().stop(Start.STOP_TIMEOUT);
		} catch (Exception e) {
			log.error(e, "Could not stop the server:");
			return false;
		}
		return true;
	}

	@Override
	public void undo() {
		log.info("Starting server %s...", server.getName());
		try {
			final ServerCommands s = server.getCommands();
			s.start();
			s.waitForConnected(Start.START_TIMEOUT);
		} catch (Exception e) {
			log.error(e, "Could not start the server:");
			activation.setCritical();
		}
	}
}
