/*
 * Moves a server's sessions to its target during a rolling update. run has the target start
 * accepting routing from the server's address, then passes the returned URI and both address lists
 * to the server's startRouting. It then waits until all sessions are routed and until each
 * referencing server routes none to this one. undo reverses this: it stops routing on the server,
 * waits until nothing is routed, then stops the target accepting. StopRouting runs the same two
 * sequences with run and undo swapped.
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

public class StartRouting extends BaseStep {


	@Override
	public boolean run() {
		try {
			final ServerContext target = server.getTarget();
			final List<InetSocketAddress> sources = server.getAddresses();
			List<InetSocketAddress> targets = target.getAddresses();
			// The target's address list is passed through replaceAnyLocalAddresses, together with
			// the target's own address, before it is sent to the server.
			targets = MiscUtil.replaceAnyLocalAddresses(targets, target.getAddress());
			final long timeout    = activation.getTimeout();
			// One deadline covers the whole step, so each reference wait gets only the time left.
			// For example, a 60000 timeout with 40000 already spent leaves 20000.
			final long finish     = System.currentTimeMillis() + timeout;

			log.info("Starting routing from %s (%s) to %s (%s) (session drain timeout: %d seconds)...",
					server, sources, target, targets, timeout / 1000);
			// The target must accept first, because the URI it returns is an argument to the
			// server's startRouting.
			final URI newPrivateAgentUrl =
				target.getCommands().startAcceptingRouting(server.getAddress());
			server.getCommands().startRouting(sources, targets, newPrivateAgentUrl);

			log.info("Waiting until all sessions are routed from %s to %s...", server, server.getTarget());
			EventHelper.waitAllSessionsRouted(server, timeout);

			for (ServerContext s : server.getReferences()) {
				log.info("Waiting until no sessions are routed from %s to %s...", s, server);
				EventHelper.waitNoSessionsRouted(s, finish - System.currentTimeMillis());
			}

		} catch (ActivationCancel e) {
			// A cancellation propagates instead of being turned into a false return.
			throw e;
		} catch (Exception e) {
			log.error(e, "Could not start routing:");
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
			final long timeout = server.getActivation().getTimeout();

			log.info("Stopping routing from %s (%s) to %s (%s) (session reclaim timeout: %d seconds)...",
					server, sources, target, targets, timeout / 1000);
			server.getCommands().stopRouting();

			log.info("Waiting until no sessions are routed from %s to %s (session reclaim timeout: %d seconds)...",
					server, target, timeout / 1000);
			EventHelper.waitNoSessionsRouted(server, timeout);
			// The target stops accepting only after the wait for no routed sessions, so it accepts
			// routing while sessions may still be sent to it.
			target.getCommands().stopAcceptingRouting(server.getAddress());
		} catch (Exception e) {
			log.error(e, "Could not stop routing:");
			activation.setCritical();
		}
	}


	@Override
	protected String toStringParams() {
		return toStringParamsTarget(server);
	}
}
