package com.talnolio.liverebel.util.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class NetworkAddressUtil {

  /**
   * @return the MAC address of the interface that holds addr, or null when it has none or none is
   *         found
   */
  public static String getHardwareAddress(InetAddress addr) throws SocketException {
    NetworkInterface iface = NetworkInterface.getByInetAddress(addr);
    return iface == null ? null : HardwareAddressUtil.getHardwareAddress(iface);
  }

  /**
   * @return the first IPv4 address that is not a loopback address, of an interface that is up, or
   *         null when there is none
   */
  public static Inet4Address getLocalIPv4Address() throws SocketException {
    for (NetworkInterface iface : getNetworkInterfaces()) {
      if (!iface.isUp()) {
        continue;
      }
      for (Enumeration en = iface.getInetAddresses(); en.hasMoreElements();) {
        InetAddress addr = (InetAddress) en.nextElement();
        if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
          return (Inet4Address) addr;
        }
      }
    }
    return null;
  }

  /**
   * @return this machine's network interfaces; empty when it has none
   */
  public static List<NetworkInterface> getNetworkInterfaces() throws SocketException {
    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
    return en == null ? Collections.<NetworkInterface>emptyList() : Collections.list(en);
  }
}
