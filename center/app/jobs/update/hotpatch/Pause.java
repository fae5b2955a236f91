/*
 * Step that does no server work; when the activation has a pause requested, it stops the
 * activation job by throwing ActivationPause.
 */
package jobs.update.hotpatch;

import jobs.update.ActivationContext;
import jobs.update.ActivationPause;
import jobs.update.ActivationStep;
import jobs.update.ServerContext;

public class Pause implements ActivationStep {


	private ActivationContext activation;

	@Override
	public void init(ServerContext ctx) {
		init(ctx.getActivation());
	}

	/**
	 * Must be called before run, which reads activation with no null check.
	 */
	public void init(ActivationContext ctx) {
		activation = ctx;
	}

	@Override
	public boolean run() {
		/* no real action, just shortcircuit the activation job */
		if (activation.hasPause()) {
			throw new ActivationPause();
		}
		return true;
	}

	@Override
	public void undo() {
		/* no undo */
	}

}
