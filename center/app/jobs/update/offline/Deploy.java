/*
 * Deploys the activation's application version at the server's context path, and undoes that by
 * undeploying. getDeployLogMsg builds the deploy log line, which Undeploy also uses when it
 * redeploys.
 */
package jobs.update.offline;

import jobs.update.BaseStep;

public class Deploy extends BaseStep {


	@Override
	public boolean run() {
		final String path = server.getContextPath();
		log.info(getDeployLogMsg(server.getName(), path, false));
		try {
			server.getCommands().deploy(
					activation.getApplicationId(),
					activation.getVersionId(),
					path);
		} catch (Exception e) {
			log.error(e, "Could not deploy the application:");
			return false;
		}
		return true;
	}

	@Override
	public void undo() {
		final String path = server.getContextPath();
		// A null context path is left out of the log line.
		if (path != null) {
			log.info("Undeploying from %s at %s...", server.getName(), path);
		} else {
			log.info("Undeploying from %s...", server.getName());
		}
		try {
			server.getCommands().undeploy(activation.getApplicationId());
		} catch (Exception e) {
			log.error(e, "Could not undeploy the application:");
			activation.setCritical();
		}
	}

	/**
	 * Example: ("s1", "/app", true) gives "Deploying previous version onto s1 at /app...", and
	 * (s1, null, false) gives "Deploying onto s1...". The prefix carries its own trailing space,
	 * so the "%sonto" join reads correctly.
	 */
	static String getDeployLogMsg(String serverName, String path, boolean previousVersion) {
		final String previousVersionMsg = previousVersion ? "previous version " : "";
		if (path != null) {
			return String.format("Deploying %sonto %s at %s...", previousVersionMsg, serverName, path);
		} else {
			return String.format("Deploying %sonto %s...", previousVersionMsg, serverName);
		}
	}
}
