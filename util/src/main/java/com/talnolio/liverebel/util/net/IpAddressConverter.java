/*
 * Converts IP addresses between raw byte arrays and text: four bytes become dotted decimal and
 * sixteen bytes become eight colon-separated hex groups. convertStringToIpAddress picks the IPv4
 * or IPv6 parser by the separator it finds, and each parser accepts only the full, uncompressed
 * number of pieces.
 */
package com.talnolio.liverebel.util.net;

public class IpAddressConverter {

	private static final int NUM_OF_IPV4_PIECES = 4;
	private static final int NUM_OF_IPV4_BYTES = 4;
	private static final int NUM_OF_IPV6_PIECES = 8;
	private static final int NUM_OF_BYTES_IN_INT = 2;
	private static final int NUM_OF_IPV6_BYTES = NUM_OF_IPV6_PIECES * NUM_OF_BYTES_IN_INT;

	public static String convertIpAddressToString(byte[] address) {
		if (address == null) {
			return null;
		} else if (address.length == NUM_OF_IPV4_BYTES) {
			// Masking with 0xFF turns signed bytes into 0 to 255, so byte -64 prints as 192.
			return new StringBuffer()
				.append(address[0] & 0xFF).append(".")
				.append(address[1] & 0xFF).append(".")
				.append(address[2] & 0xFF).append(".")
				.append(address[3] & 0xFF)
				.toString();
		} else if (address.length == NUM_OF_IPV6_BYTES) {
			StringBuffer sb = new StringBuffer(39);
			for (int i = 0; i < NUM_OF_IPV6_PIECES; i++) {
				// Each group joins bytes 2i and 2i+1 high byte first, and toHexString drops
				// leading zeros, so bytes 0x00,0x0A print as "a".
				sb.append(Integer.toHexString(((address[i<<1]<<8) & 0xFF00) | (address[(i<<1)+1] & 0xFF)));
				if(i < NUM_OF_IPV6_PIECES-1) {
					sb.append(":");
				}
			}
			return sb.toString();
		} else {
			throw new IllegalArgumentException("invalid IP address length: " + address.length);
		}
	}

	public static byte[] convertStringToIpAddress(String addr) {
		if (null == addr) {
			return null;
		}
		int dotPos = addr.indexOf('.');
		// Dots are checked first, so a string holding both dots and colons goes to the IPv4
		// parser.
		if (dotPos > -1) {
			return convertStringToIpV4Address(addr);
		} else {
			int colonPos = addr.indexOf(':');
			if (colonPos > -1) {
				return convertStringToIpV6Address(addr);
			} else {
				throw new IllegalArgumentException("Unrecognized IPv4 or IPv6 IP address: " + addr);
			}
		}
	}

	private static byte[] convertStringToIpV4Address(String addr) {
		String[] components = addr.split("\\.");

		if (components.length != NUM_OF_IPV4_PIECES) {
			throw new IllegalArgumentException("IPv4 IP address should contain " + NUM_OF_IPV4_PIECES + " pieces, not " + components.length);
		}

		byte[] bytes = new byte[NUM_OF_IPV4_PIECES];
		for (int i = 0; i < components.length; i++) {
			bytes[i] = (byte)Integer.parseInt(components[i]);
		}
		return bytes;
	}

	private static byte[] convertStringToIpV6Address(String addr) {
		// Exactly eight groups are required, so a string using "::" splits into fewer pieces and
		// is rejected.
		String[] components = addr.split("\\:");

		if (components.length != NUM_OF_IPV6_PIECES) {
			throw new IllegalArgumentException("IPv6 IP address should contain " + NUM_OF_IPV6_PIECES + " pieces, not " + components.length);
		}

		byte[] bytes = new byte[NUM_OF_IPV6_BYTES];
		for (int i = 0; i < components.length; i++) {
			int v = Integer.parseInt(components[i], 16);
			// The group "2001" parses to 0x2001 and is stored as 0x20 followed by 0x01.
			bytes[i<<1] = (byte) (v >> 8);
			bytes[(i<<1)+1] = (byte) (v);
		}
		return bytes;
	}
}
