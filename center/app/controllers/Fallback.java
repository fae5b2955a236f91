/*
 * Play controller that manages this server's failover role. It lets an operator register this
 * instance as secondary to a primary, unregister it, force a database push, and check whether the
 * primary is reachable. Actions delegate to FallbackSynchronizer, FailoverDBPusher and
 * FailoverConfiguration, then show the Fallback index page. The ByPass methods are plain Java
 * helpers that read the stored primary and secondary configurations.
 */
package controllers;

import controllers.util.At;
import controllers.util.Check;
import controllers.util.Tab;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

import jobs.FailoverDBPusher;
import jobs.FallbackSynchronizer;

import models.Event;
import models.EventType;
import models.Permission;
import models.failover.FailoverConfiguration;

import play.Logger;
import play.Play;
import play.classloading.enhancers.ControllersEnhancer;
import play.data.validation.Required;
import play.data.validation.Validation;
import play.db.jpa.Transactional;
import play.mvc.Http;
import play.mvc.Scope.Flash;
import play.mvc.Scope.Params;
import play.mvc.With;

@With(Secure.class)
@At(Tab.CONFIGURATION)
@Check(Permission.MANAGE_FALLBACK)
public class Fallback extends BaseController {

	/**
	 * The push runs first. JSON callers get an empty 200 from ok(), which ends the action, so only
	 * other callers reach the template render.
	 */
	public static void syncNow() {
		FailoverDBPusher.pushNow();
		if (isJsonRequest()) {
			ok();
		}
		render("Fallback/index.html");
	}

	/**
	 * Sends the latest FAILOVER_SYNC event time as epoch milliseconds; with no such event nothing
	 * is rendered here.
	 */
	public static void lastSyncTime() {
		Date time = getLastFailoverSyncTime();
		if (time != null) {
			renderText(time.getTime());
		}
	}

	private static Date getLastFailoverSyncTime() {
		Event e = Event.getLast(EventType.FAILOVER_SYNC);
		return e == null ? null : e.time;
	}
	
	@ControllersEnhancer.ByPass
	public static String getLastSyncTime(){
		Date d = getLastFailoverSyncTime();
		return d == null ? null : d.toString();
	}

	public static void delete(Long id) {
		FailoverConfiguration f = FailoverConfiguration.findById(id);
		if (f != null) {
			// The local configuration is deleted only after the primary confirms unregistration,
			// so a failed call leaves this server a secondary.
			boolean unregistered = FallbackSynchronizer.unregisterFromPrimary(f);
			if (unregistered) {
				f.delete();
				FallbackSynchronizer.configurationChanged();
				Flash.current().success("I'm no longer a failover server. Acting as a primary.");
			} else{
				Flash.current().error("Unable to unregister myself from the primary. It may be down.");
			}
			// Discarding keeps the message for this render only instead of carrying it into the
			// next request.
			Flash.current().discard();
		}
		render("Fallback/index.html");
	}

	public static void startAcceptingPushes() {
		// Does nothing when no primary configuration is stored; the page is still rendered.
		FailoverConfiguration myPrimaryInfo = getPrimaryInfo();
		if (myPrimaryInfo != null) {
			myPrimaryInfo.acceptPushes = true;
			myPrimaryInfo.save();
		}
		render("Fallback/index.html");
	}

	public static boolean doIAcceptPushes() {
		FailoverConfiguration primaryInfo = getPrimaryInfo();
		if (primaryInfo == null) {
			return false;
		}
		return primaryInfo.acceptPushes;
	}

	/**
	 * receives request from user which provides connection info of primary publisher
	 */
	public static void saveNewConf(
	        @Required(message = "Please provide a primary server host.") String host,
	        @Required(message = "Please provide a primary server port.") int port,
	        @Required(message = "Provide your auth-token from primary server") String authToken) {

		// Registering with itself would make this instance its own primary.
		if (isSameApp(host, port)) {
			 Validation.addError(null, "Primary host and port should refer to another application instance!");
		}
		
		// Calling index() from an action redirects and stops this method; params and errors are
		// kept in flash so the form is refilled.
		if (Validation.hasErrors()) {
			Params.current().flash();
			Validation.keep();
			index();
		}

		Logger.debug("Saving failover conf, host = " + host + ", port = " + port);

		// Only one failover configuration is allowed; the existing one must be deleted first.
		if (amIFallbackInstance()) {
			Flash.current().error("There is already fallback conf, that's enough for me. Choose another slave! Delete and create new");
			Flash.current().discard();
			render("Fallback/index.html");
		}

		FailoverConfiguration f = new FailoverConfiguration(host, port);
		String token = null;
		try {
			token = registerMeAtPrimary(f, authToken);
		} catch (RuntimeException e) {
			Logger.warn(e, "Failed to register this server at primary server, please recheck your input");
			Flash.current().error("Failed to register this server at primary server, please recheck your input");
			// Any runtime failure while registering ends the action through the redirect, so token
			// stays null only on the following path.
			index();
		}

		if (token == null) {
			Flash.current().error("Unable to connect to primary, please recheck your input");
			Params.current().flash();
			index();
		}

		// The token is set and the secondary flag raised before the single save, so no half-filled
		// row is stored.
		f.token = token;
		f.iAmSecondaryServer = true;
		f.save();

		index();
	}

	/**
	 * For example, host "localhost" with port 9000 while this request arrived on 9000 gives true;
	 * port 9001 gives false, so two instances on one machine are allowed.
	 */
	private static boolean isSameApp(String host, int port) {
		boolean isSameMachine = isLocalHost(host);
		return isSameMachine && Http.Request.current().port.equals(port);
	}

	/**
	 * A host counts as local if it resolves to the wildcard or loopback address, or to an address
	 * bound to one of this machine's interfaces; unresolvable names count as remote.
	 */
	private static boolean isLocalHost(String host) {
		try {
			InetAddress addr = InetAddress.getByName(host);
			if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
				return true;
			}

			try {
				return NetworkInterface.getByInetAddress(addr) != null;
			} catch (SocketException e) {
				return false;
			}
		} catch (UnknownHostException e) {
			return false;
		}
	}

	public static void checkPrimary() {

		boolean primaryDown = FallbackSynchronizer.isPrimaryDown();

		if (primaryDown) {
			Flash.current().error("Primary is down, changing this server to Primary Server!");
		} else {
			Flash.current().success("Primary is OK");
		}

		String format = request.format;

		// JSON callers get true when the primary is up; others are redirected to index with the
		// flash message.
		if (format.equals("json")) {

			Logger.debug("json request, primary is " + (primaryDown ? "down" : "up"));

			renderJSON(!primaryDown);
		} else {
			Logger.debug("html request, primary is " + (primaryDown ? "down" : "up"));
			index();
		}
	}

	public static boolean amIFallbackInstance() {
		return FailoverConfiguration.amIFallbackInstance();
	}

	public static boolean isPrimaryUp() {
		return FailoverConfiguration.isPrimaryUp();
	}

	private static String registerMeAtPrimary(FailoverConfiguration f, String authToken) {
		return FallbackSynchronizer.registerAtPrimary(f, authToken);
	}

	@Transactional(readOnly = true)
	public static void index() {
		List<FailoverConfiguration> confs = FailoverConfiguration.findAll();
		render(confs);
	}

	/***
	 * will be executed as pure java function and not through play's flow since the method is annotated with @ByPass.
	 */
	@ControllersEnhancer.ByPass
	public static FailoverConfiguration getPrimaryInfo() {
		return FailoverConfiguration.getPrimaryInfoConf();
	}

	@ControllersEnhancer.ByPass
	public static FailoverConfiguration getFailoverInfo() {
		return FailoverConfiguration.getSecondaryInfoConf();
	}

	@ControllersEnhancer.ByPass
	public static String getPrimaryURL() {
		FailoverConfiguration primaryInfo = getPrimaryInfo();
		// Returns an empty string when no primary is stored, while getFailoverURL returns null in
		// the same case.
		return primaryInfo == null ? "" : primaryInfo.getURL();
	}

	@ControllersEnhancer.ByPass
	public static String getFailoverURL() {
		FailoverConfiguration failoverInfo = getFailoverInfo();
		return failoverInfo == null ? null : failoverInfo.getURL();
	}

	public static boolean isNosetup() {
		// True when the system property liverebel.nosetup is "true" (case-insensitive) or Play
		// runs in DEV mode.
		return Boolean.getBoolean("liverebel.nosetup") || Play.Mode.DEV.equals(Play.mode);
	}
}
