/*
 * Builds InetAddress and InetSocketAddress values from a host name and a textual IP, and extracts
 * host names back out of them. A textual IPv6 address with a "%" scope suffix goes through
 * newIPv6Address. It tries a numeric scope, then an interface name, through reflectively looked-up
 * Inet6Address.getByAddress overloads, and finally an unscoped address. Other IPs go through
 * IpAddressConverter and InetAddress.getByAddress. Resolution failures become RuntimeException.
 */
package com.talnolio.liverebel.util.net;

import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;

public class InetSocketAddressUtil {
  public static final String SCOPE_ID_DELIM = "%";

  public static InetSocketAddress convert(String hostName, String ip, int port) {
    return new InetSocketAddress(convert(hostName, ip), port);
  }

  public static InetAddress convert(String ip) {
    return convert(null, ip);
  }

  /**
   * With a null ip the host name is resolved by lookup. With an ip, no lookup happens and hostName
   * is only attached to the converted bytes.
   */
  public static InetAddress convert(String hostName, String ip) {
    try {
      if (ip != null) {
        String scopeId = extractScopeIdFromIPv6Address(ip);
        if (scopeId != null) {
          return newIPv6Address(hostName, ip, scopeId);
        }
        return InetAddress.getByAddress(hostName, IpAddressConverter.convertStringToIpAddress(ip));
      } else {
        return InetAddress.getByName(hostName);
      }
    } catch (UnknownHostException e) {
      throw new RuntimeException(e);
    }
  }

  private static final Method getByAddressWithIntScopeId = ReflectionUtil.getDeclaredMethod(Inet6Address.class, "getByAddress", new Class[]{ String.class, byte[].class, int.class });
  private static final Method getByAddressWithNetworkInterfaceScopeId = ReflectionUtil.getDeclaredMethod(Inet6Address.class, "getByAddress", new Class[]{ String.class, byte[].class, NetworkInterface.class });

  private static InetAddress newIPv6Address(String hostName, String ip, String scopeId) throws UnknownHostException{
    // Cuts the "%" and the scope id off the end, e.g. "fe80::1%eth0" leaves "fe80::1".
    ip = ip.substring(0, ip.length() - SCOPE_ID_DELIM.length() - scopeId.length());
    byte[] rawIp = IpAddressConverter.convertStringToIpAddress(ip);
    InetAddress result = null;
    try {
      // A numeric scope such as "2" uses the int overload. A name like "eth0" fails parsing and
      // falls through to the interface lookup.
      int scopeNum = Integer.parseInt(scopeId);
      result = (InetAddress)ReflectionUtil.invoke(getByAddressWithIntScopeId, null, new Object[]{ hostName, rawIp, new Integer(scopeNum) });
    } catch (NumberFormatException e) {
      // ignore
    }
    if (result != null) return result;
    try {
      NetworkInterface nif = NetworkInterface.getByName(scopeId);
      result = (InetAddress)ReflectionUtil.invoke(getByAddressWithNetworkInterfaceScopeId, null, new Object[]{ hostName, rawIp, nif });
    } catch (SocketException e) {
      ; // ignore
    }
    if (result != null) return result;
    // Reached when neither scoped attempt produced an address, so the scope is dropped.
    return Inet6Address.getByAddress(hostName, rawIp);
  }

  /**
   * Returns the text after the first "%", or null when there is no "%" or nothing follows it, e.g.
   * "fe80::1%" gives null.
   */
  public static String extractScopeIdFromIPv6Address(String ip) {
    int percentPos = ip.indexOf(SCOPE_ID_DELIM);
    if (percentPos > -1) {
      String scopeId = ip.substring(percentPos);
      return scopeId.length() > 1 ? scopeId.substring(1) : null;
    } else {
      return null;
    }
  }

  public static String extractHostName(InetAddress addr) {
    if (addr == null) return null;
    // InetAddress.toString yields "hostname/literal". An address with no known host name starts
    // with "/", so slashPos is 0 and null is returned.
    String str = addr.toString();
    int slashPos = str.indexOf('/');
    if (slashPos <= 0) return null;
    return str.substring(0, slashPos);
  }

  public static String extractHostName(InetSocketAddress addr) {
    if (addr == null) return null;
    if (addr.isUnresolved()) {
      String str = addr.toString();
      // An unresolved address has no IP, so the name is taken from its text by dropping everything
      // from the last colon, which precedes the port.
      int colonPos = str.lastIndexOf(':');
      return str.substring(0, colonPos);
    } else {
      return extractHostName(addr.getAddress());
    }
  }

  /**
   * Uses the numeric host address, not the host name; addr must be resolved, since getAddress is
   * null otherwise.
   */
  public static URI toUri(String scheme, InetSocketAddress addr) {
    return UriUtil.newURI(scheme, addr.getAddress().getHostAddress(), addr.getPort());
  }
}
