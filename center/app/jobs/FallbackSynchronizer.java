/*
 * Keeps a fallback instance in touch with its primary server. A job runs at start and every two
 * minutes; on a fallback instance it sends a heartbeat and marks the primary up or down in the
 * primary configuration. isPrimaryDown does the same check on demand. All calls share one static
 * REST connection built lazily from the primary configuration. registerAtPrimary replaces that
 * connection with one carrying an auth token, and configurationChanged clears it so the next use
 * rebuilds it.
 */
package jobs;

import com.talnolio.liverebel.api.impl.RestConnection;

import controllers.Fallback;
import controllers.util.AppUrlPlugin;
import controllers.util.HostFinder;

import java.util.HashMap;
import java.util.Map;

import models.AboutInfo;
import models.failover.FailoverConfiguration;

import play.Logger;
import play.jobs.Every;
import play.jobs.Job;
import play.jobs.OnApplicationStart;

@OnApplicationStart
@Every("2mn")
public class FallbackSynchronizer extends Job<Void> {

	/**
	 * Volatile so every thread sees reassignments; writes happen inside the class monitor, reads
	 * do not.
	 */
	private static volatile RestConnection staticConnection;

	public static boolean isPrimaryDown() {
		FailoverConfiguration primaryInfo = FailoverConfiguration.getPrimaryInfoConf();
		if (primaryInfo == null) {
			return false;
		}
		initStaticConnection();
		try {
			long time = System.currentTimeMillis();
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("time", time);
	 		params.put("type", "SLAVE");
			params.put("token", primaryInfo.token);
			// A null response counts as the primary being down, and so does any exception,
			// including one thrown when no connection could be built.
			String response = staticConnection.get("/Headless/heartbeat", params);
			if (response == null) {
				FailoverConfiguration fallbackConf = FailoverConfiguration.getPrimaryInfoConf();
				fallbackConf.primaryIsDown();
				Logger.debug("primary is down");
			}
			return response == null;
		} catch (Exception e) {
			FailoverConfiguration fallbackConf = FailoverConfiguration.getPrimaryInfoConf();
			fallbackConf.primaryIsDown();
			Logger.debug("primary is down");
			return true;
		}
		
	}
	
	@Override
	public void doJob() throws Exception {
		if (!Fallback.amIFallbackInstance()) {
			return;
		}
		initStaticConnection();
		sendHeartbeat();
	}

	private static void initStaticConnection() {
		synchronized (FallbackSynchronizer.class) {
			// Builds a connection only when none exists; with no primary configuration it stays
			// null and is tried again on the next call.
			if (staticConnection == null) {
				staticConnection = getRestConnection();
			}
		}
	}

	private void sendHeartbeat() {
		if (staticConnection == null) {
			return;
		}
		try {
			Logger.debug("sending heartbeat to primary center");
			long time = System.currentTimeMillis();
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("time", time);
	 		params.put("type", "SLAVE");
	 		FailoverConfiguration primaryInfo = FailoverConfiguration.getPrimaryInfoConf();
			params.put("token", primaryInfo.token);
			String response = staticConnection.get("/Headless/heartbeat", params);
			Logger.debug("response = " +response);
			// Any reply that does not throw, even null, marks the primary up; isPrimaryDown
			// instead treats a null reply as down.
			FailoverConfiguration.getPrimaryInfoConf().primaryIsUp();
		} catch (Exception e) {
			Logger.debug(e, "unable to send heartbeat");
			FailoverConfiguration fallbackConf = FailoverConfiguration.getPrimaryInfoConf();
			fallbackConf.primaryIsDown();
		}
	}

	private static RestConnection getRestConnection(FailoverConfiguration configuration, String username) {
		String primaryHost = configuration.partnerHost;
		if (!primaryHost.startsWith("http")) {
			primaryHost = "https://" + primaryHost;
		}
		primaryHost += ":" + configuration.partnerPort;
		primaryHost += AppUrlPlugin.path;
		return new RestConnection(primaryHost, configuration.partnerPort, true, username);
	}
	
	private static RestConnection getRestConnection() {
		FailoverConfiguration configuration = FailoverConfiguration.getPrimaryInfoConf();
		if (configuration == null) {
			return null;
		}
		return getRestConnection(configuration, null);
	}

	public static String registerAtPrimary(FailoverConfiguration f, String authToken) {
		synchronized (FallbackSynchronizer.class) {
			// The token-carrying connection replaces the shared one, so later heartbeats and
			// unregistration use it until configurationChanged clears it.
			staticConnection = getRestConnection(f, authToken);
		}
		String myPort = String.valueOf(HostFinder.findActualPort());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("port", myPort);
		params.put("version", AboutInfo.getInstance().getVersion());
		// The primary's raw reply is returned as the registration token.
		String token = staticConnection.get("/Headless/registerAsFailover", params);
		Logger.debug("Registered at primary");
		return token;
	}

	public static boolean unregisterFromPrimary(FailoverConfiguration f) {
		Logger.debug("unregistering from primary conf = %s", f);
		try {
			Map<String,Object> params = new HashMap<String, Object>();
			params.put("token", f.token);
			String response = staticConnection.get("/Headless/unregisterAsFailover", params);
			// Success means any non-null response; an exception also marks the primary down.
			return response != null;
		} catch (Exception e) {
			FailoverConfiguration fallbackConf = FailoverConfiguration.getPrimaryInfoConf();
			fallbackConf.primaryIsDown();
			return false;
		}
	}

	public static void configurationChanged() {
		synchronized (FallbackSynchronizer.class) {
			staticConnection = null;
		}	
	}
	
}
