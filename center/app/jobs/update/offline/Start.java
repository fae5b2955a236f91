package jobs.update.offline;

import jobs.update.BaseStep;

import models.ServerCommands;

/**
 * Starts a server and waits until it connects; undo stops it again. Stop reuses both timeouts for
 * the opposite direction.
 */
public class Start extends BaseStep {
	
	/**
	 * 30 * 1000 = 30000 is passed to waitForConnected after start, and STOP_TIMEOUT, the same
	 * value, is passed to stop.
	 */
	public static final long START_TIMEOUT = 30 * 1000;

	public static final long STOP_TIMEOUT = 30 * 1000;


	@Override
	public boolean run() {
		log.info("Starting server %s...", server.getName());
		try {
			final ServerCommands s = server.getCommands();
			s.start();
			s.waitForConnected(START_TIMEOUT);
		} catch (Exception e) {
			log.error(e, "Could not start the server:");
			return false;
		}
		return true;
	}

	@Override
	public void undo() {
		log.info("Stopping server %s...", server.getName());
		try {
			server.getCommands().stop(STOP_TIMEOUT);
		} catch (Exception e) {
			log.error(e, "Could not stop the server:");
			activation.setCritical();
		}
	}
}
