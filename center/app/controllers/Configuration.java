/*
 * Backs the configuration tab, which covers the agent properties text and the host and port that
 * agents use to reach the Command Center. Each action that changes settings first writes through
 * AgentProperties or ConnectionProperties, sets a flash message, and then calls agent() or
 * agentConnection() to show the updated page. agentConnection() gathers the machine's addresses
 * and groups them by interface display name. It also collects the loopback addresses and passes
 * them to the view as JSON. If interface detection fails, it falls back to index().
 */
package controllers;

import com.google.gson.Gson;
import com.talnolio.liverebel.util.net.NetworkAddressUtil;

import controllers.util.AgentJarPlugin;
import controllers.util.AppUrlPlugin;
import controllers.util.At;
import controllers.util.Check;
import controllers.util.HostFinder;
import controllers.util.Tab;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import models.AgentProperties;
import models.ConnectionProperties;
import models.Permission;

import play.Logger;
import play.db.jpa.Transactional;
import play.mvc.With;

/**
 * LiveRebel Command Center configuration.
 * 
 */
@With(Secure.class)
@At(Tab.CONFIGURATION)
public class Configuration extends BaseController {

	public static void index() {
		render();
	}

	/**
	 * Show agent configuration page.
	 */
	@Transactional(readOnly=true)
	@Check(Permission.MANAGE_CONFIG)
	public static void agent() {
		final String props = AgentProperties.get();
		render(props);
	}

	/**
	 * Save agent properties.
	 * 
	 * @param props
	 *            agent properties to save
	 * @throws IOException
	 *             if saving fails
	 */
	@Check(Permission.MANAGE_CONFIG)
	public static void save(String props) throws IOException {
		AgentProperties.set(props);
		flash.success("Agent properties saved successfully.");
		// In Play, calling another action from an action sends a redirect to it, so the flash
		// message set above is shown on that next request.
		agent();
	}

	/**
	 * Reset agent properties to default.
	 * 
	 * @throws IOException
	 *             if reseting fails
	 */
	@Check(Permission.MANAGE_CONFIG)
	public static void reset() throws IOException {
		AgentProperties.reset();
		flash.success("Agent properties reset successfully.");
		agent();
	}

	@Check(Permission.MANAGE_CONFIG)
	@Transactional(readOnly=true)
	public static void agentConnection() {
		try {
			List<NetworkInterface> nis = NetworkAddressUtil.getNetworkInterfaces();
			HashMap<String, List<InetAddress>> addressesByInterface = new HashMap<String, List<InetAddress>>();
			Set<String> localAddresses = new HashSet<String>();
			// "localhost" is a host name rather than an address, so it is added here by hand next
			// to the loopback addresses collected below.
			localAddresses.add("localhost");
			String currentIp = ConnectionProperties.getHost();
			for (NetworkInterface networkInterface : nis) {
				String iDisplayName = networkInterface.getDisplayName();
				// Interfaces that share a display name share one list, so their addresses are
				// merged under a single key.
				List<InetAddress> addresses = addressesByInterface.get(iDisplayName);
				if (addresses == null) {
					addresses = new ArrayList<InetAddress>();
					addressesByInterface.put(iDisplayName, addresses);
				}
				// loopback addresses are also collected as local addresses
				for (Enumeration<InetAddress> en = networkInterface.getInetAddresses(); en.hasMoreElements();) {
					InetAddress inetAddress = en.nextElement();
					addresses.add(inetAddress);
					if (inetAddress.isLoopbackAddress()) {
						// The normalized form is what goes into the set, so the JSON sent to the
						// view holds normalized loopback addresses.
						String hostAddress = HostFinder.normalizeIpAddress(inetAddress.getHostAddress());
						localAddresses.add(hostAddress);
					}
				}
				// This drops interfaces that have no addresses at all. A name that already got
				// addresses from an earlier interface stays, because its shared list is not empty.
				if (addresses.isEmpty()) {
					addressesByInterface.remove(iDisplayName);
				}
			}
			String autoDetectedIp = HostFinder.detectHost();
			int currentPort = HostFinder.detectPortForAgents();
			String localAddressesJson = new Gson().toJson(localAddresses);
			ConnectionProperties.HostInitializer hostInitializer = ConnectionProperties.getHostInitializer();
			render(addressesByInterface, autoDetectedIp, currentIp, localAddressesJson, hostInitializer, currentPort);
		} catch (SocketException e) {
			String msg = "Failed to detect network interfaces";
			flash.error(msg);
			Logger.error(e, msg);
			// The error is logged and flashed, and the user lands on the plain configuration index
			// instead of a half-built page.
			index();
		}
	}
	
	@Check(Permission.MANAGE_SERVERS)
	public static void saveConnection(String ip, ConnectionProperties.HostInitializer hostInitializer, int port) {
		ConnectionProperties.setPort(port);
		ConnectionProperties.setHost(ip, hostInitializer);
		// AppUrlPlugin.url is read only after this call, so the installer jar gets the URL set up
		// here.
		AppUrlPlugin.setConnection(ip, port);
		AgentJarPlugin.Archive agentInstallerJar = AgentJarPlugin.getAgentInstallerJar();
		try {
			agentInstallerJar.prepare();
			agentInstallerJar.setCenterURL(AppUrlPlugin.url);
		} catch (IOException e) {
			// The host and port stay changed even when updating the installer jar fails.
			flash.error("Failed to update ip address in agent installer");
		}
		flash.success("IP address and port successfully changed in Command Center;<br> however, LiveRebel agents must be updated manually!");
		agentConnection();
	}
}
