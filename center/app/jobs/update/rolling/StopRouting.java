/*
 * Ends routing of a server's sessions to its target in a rolling update, the inverse of
 * StartRouting. run stops routing on the server and waits up to the activation timeout until no
 * sessions are routed. Only then does the target stop accepting routing from the server's address.
 * undo repeats StartRouting's run: the target starts accepting, the server routes to the returned
 * URI, and the step waits for all sessions to move and for references to route none.
 */
package jobs.update.rolling;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;

import jobs.update.ActivationCancel;
import jobs.update.BaseStep;
import jobs.update.EventHelper;
import jobs.update.ServerContext;

import util.MiscUtil;

public class StopRouting extends BaseStep {

	
	@Override
	public boolean run() {
		try {
			final ServerContext target = server.getTarget();
			final List<InetSocketAddress> sources = server.getAddresses();
			List<InetSocketAddress> targets = target.getAddresses();
			targets = MiscUtil.replaceAnyLocalAddresses(targets, target.getAddress());
			// Here the timeout is read through the server's activation, while undo reads the
			// step's activation field.
			final long timeout = server.getActivation().getTimeout();

			log.info("Finishing routing from %s (%s) to %s (%s) (session reclaim timeout: %d seconds)...",
					server, sources, target, targets, timeout / 1000);
			server.getCommands().stopRouting();

			log.info("Waiting until no sessions are routed from %s to %s (session reclaim timeout: %d seconds)...",
					server, target, timeout / 1000);
			EventHelper.waitNoSessionsRouted(server, timeout);
			// Stopping acceptance comes after the wait, so the target still accepts routing while
			// sessions remain routed to it.
			target.getCommands().stopAcceptingRouting(server.getAddress());

		} catch (ActivationCancel e) {
			// ActivationCancel passes through to the caller; any other exception gives false.
			throw e;
		} catch (Exception e) {
			log.error(e, "Could not stop routing:");
			return false;
		}
		return true;
	}

	@Override
	public void undo() {
		try {
			final ServerContext target = server.getTarget();
			final List<InetSocketAddress> sources = server.getAddresses();
			List<InetSocketAddress> targets = target.getAddresses();
			targets = MiscUtil.replaceAnyLocalAddresses(targets, target.getAddress());
			final long timeout    = activation.getTimeout();
			// All reference waits share this deadline, so each wait gets only the time left after
			// the earlier ones.
			final long finish     = System.currentTimeMillis() + timeout;

			log.info("Starting routing from %s (%s) to %s (%s) (session drain timeout: %d seconds)...",
					server, sources, target, targets, timeout / 1000);
			// startAcceptingRouting on the target returns the URI the server needs for
			// startRouting, which fixes the call order.
			final URI newPrivateAgentUrl =
				target.getCommands().startAcceptingRouting(server.getAddress());
			server.getCommands().startRouting(sources, targets, newPrivateAgentUrl);

			log.info("Waiting until all sessions are routed from %s to %s...", server, server.getTarget());
			EventHelper.waitAllSessionsRouted(server, timeout);

			for (ServerContext s : server.getReferences()) {
				log.info("Waiting until no sessions are routed from %s to %s...", s, server);
				EventHelper.waitNoSessionsRouted(s, finish - System.currentTimeMillis());
			}

		} catch (Exception e) {
			// undo has no ActivationCancel clause, so a cancel here is logged and flags the
			// activation critical like any other failure.
			log.error(e, "Could not start routing:");
			activation.setCritical();
		}
	}


	@Override
	protected String toStringParams() {
		return toStringParamsTarget(server);
	}
}
