/*
 * Looks up the MAC address of a network adapter by its display name by parsing the text of the
 * Windows "ipconfig /all" command. The command runs once, when the nested holder class is first
 * used. Its output is parsed only for the display names that NetworkInterface reports, and the
 * resulting map serves every later lookup. _getMacForDisplayName runs the same parser on supplied
 * text for a single name.
 */
package com.talnolio.liverebel.util.net;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpConfig {
	private static final Logger log = LoggerFactory.getLogger(IpConfig.class);

	/**
	 * The static map is built when this class is first initialized, which happens on the first
	 * lookup; if that build fails, the map stays null and every lookup returns null.
	 */
	private static class Data {
		private static final Map macPerDisplayName = findMacPerDisplayName();

		private static String execute() {
			try {
				return ExecUtil.execute("ipconfig /all");
			}
			catch (Throwable t) {
				log.debug("Error occurred:", t);
				return null;
			}
		}

		public static Map findMacPerDisplayName() {
			String output = execute();
			if (output == null) {
				return null;
			}

			try {
				return _getMacPerDisplayNameInternal(output, getInterfacesDisplayNames());
			} catch (Exception e) {
				log.debug("Error occurred:", e);
				return null;
			}
		}

		public static String getMacForDisplayName(String displayName) {
			return macPerDisplayName == null ? null : (String) macPerDisplayName.get(displayName);
		}
	}

	public static String getMacForDisplayName(String displayName) {
		return Data.getMacForDisplayName(displayName);
	}

	public static String _getMacForDisplayName(String contents, String displayName) {
		// Wrapping the name in a set makes the shared parser record only that name; any parse
		// error is logged and gives null.
		Set displayNames = new HashSet(Arrays.asList(new String[] { displayName }));
		try
		{
			Map macs = _getMacPerDisplayNameInternal(contents, displayNames);
			return (String) macs.get(displayName);
		}
		catch (Exception e)
		{
			log.debug("Error occurred:", e);
			return null;
		}
	}

	// Parses "ipconfig /all" output: maps each known display name to the first MAC address listed in its adapter section
	public static Map _getMacPerDisplayNameInternal(String contents, Set displayNames) throws Exception {
		Map result = new HashMap();

		log.trace("Display names: " + displayNames);

		BufferedReader br = new BufferedReader(new StringReader(contents));

		String strLine;
		String currentDisplayName = null;
		String newAdaptorRegex = "([A-Z].*)\\:$";
		Pattern newAdaptorPattern = Pattern.compile(newAdaptorRegex);
		String macRegex = "((\\p{XDigit}\\p{XDigit}-){5}\\p{XDigit}\\p{XDigit})$";
		Pattern macPattern = Pattern.compile(macRegex);
		boolean macFound = false;
		while ((strLine = br.readLine()) != null) {
			Matcher newAdaptorMatcher = newAdaptorPattern.matcher(strLine);
			// A line that starts with an uppercase letter and ends in a colon begins a new adapter
			// section and clears the current name and the MAC flag.
			if (newAdaptorMatcher.matches()) {
				currentDisplayName = null;
				macFound = false;
			} else {
				Matcher macMatcher = macPattern.matcher(strLine);
				// Only the first MAC in a section is kept; if no known name was seen earlier in
				// that section, the MAC is stored under a null key.
				if (macMatcher.find() && !macFound) {
					String mac = macMatcher.group(0);
					result.put(currentDisplayName, mac);
					macFound = true;
				} else {
					// The trimmed text after the first colon is the candidate name, so a name line
					// must come before the MAC line for the two to be paired.
					int i = strLine.indexOf(":");
					if (i != -1) {
						String value = strLine.substring(i + 1).trim();
						if (displayNames.contains(value)){
							currentDisplayName = value;
						}
					}
				}
			}
		}

		return result;
	}

	private static Set getInterfacesDisplayNames() throws SocketException {
		Set result = new HashSet();
		Enumeration ifaces = NetworkInterface.getNetworkInterfaces();
		// A null enumeration leaves the set empty.
		if (ifaces != null) {
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
                result.add(iface.getDisplayName());
            }
        }
		return result;
	}
}
