/*
 * Removes the activation's application from a server. undo redeploys the server's old version at
 * its context path and marks the activation critical if that fails.
 */
package jobs.update.offline;

import jobs.update.BaseStep;

public class Undeploy extends BaseStep {


	@Override
	public boolean run() {
		final String path = server.getContextPath();
		if (path != null) {
			log.info("Undeploying from %s at %s...", server.getName(), path);
		} else {
			log.info("Undeploying from %s...", server.getName());
		}
		try {
			server.getCommands().undeploy(activation.getApplicationId());
		} catch (Exception e) {
			log.error(e, "Could not undeploy the application:");
			return false;
		}
		return true;
	}

	@Override
	public void undo() {
		final String path = server.getContextPath();
		// Passing true makes the log read "Deploying previous version onto ..." using Deploy's
		// shared message builder.
		log.info(Deploy.getDeployLogMsg(server.getName(), path, true));
		try {
			// The version comes from the server context's old version id, unlike Deploy, which
			// deploys the activation's version.
			server.getCommands().deploy(
					activation.getApplicationId(),
					server.getOldVersionId(),
					server.getContextPath());
		} catch (Exception e) {
			log.error(e, "Could not deploy the application:");
			activation.setCritical();
		}
	}
	
}
