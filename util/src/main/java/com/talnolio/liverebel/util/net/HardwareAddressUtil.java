/*
 * Turns a NetworkInterface into a colon-separated MAC string. The strategy is picked once, when
 * the class loads. It is the reflective NetworkInterface.getHardwareAddress call when that method
 * exists; otherwise it is a lookup in ipconfig-based data on Windows or ifconfig-based data
 * elsewhere. getHardwareAddress delegates to that strategy and turns any failure into null after
 * logging it.
 */
package com.talnolio.liverebel.util.net;

import java.lang.reflect.Method;
import java.net.NetworkInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HardwareAddressUtil {
  private static final Logger log = LoggerFactory.getLogger(HardwareAddressUtil.class);

  public static final String PROPERTY_REBEL_MAC_JAVA6 = "rebel.mac_java6";

  private static final boolean macJava6Enabled = true;
  private static final Impl impl = createImpl();

  public static String getHardwareAddress(NetworkInterface iface) {
    try {
      return impl.getHardwareAddress(iface);
    } catch (Throwable t) {
      log.debug("Failed to get hardware address:", t);
    }
    return null;
  }

  /**
   * Falls back to the command-based lookups only when Java6Impl.create returns null, choosing the
   * platform by the os.name prefix.
   */
  private static Impl createImpl() {
    Impl result = null;
    if (macJava6Enabled) {
      result = Java6Impl.create();
    }
    if (result == null) {
      if (System.getProperty("os.name").startsWith("Windows")) {
        result = new WindowsImpl();
      } else {
        result = new UnixImpl();
      }
    }
    log.debug("Using hardware address implementation: {}", result);
    return result;
  }

  private interface Impl {
    String getHardwareAddress(NetworkInterface iface) throws Exception;
  }

  private static class Java6Impl implements Impl {
    /**
     * A missing method is the expected case on older runtimes and is silently turned into null.
     * Other failures are logged before the same null fallback.
     */
    public static Impl create() {
      Method m = null;
      try {
        m = NetworkInterface.class.getDeclaredMethod("getHardwareAddress");
        return new Java6Impl(m);
      } catch (NoSuchMethodException e) {
        ;
      } catch (Throwable t) {
        log.error("Failed to get method:", t);
      }
      return null;
    }

    private final Method m;

    public Java6Impl(Method m) {
      this.m = m;
    }

    public String getHardwareAddress(NetworkInterface iface) throws Exception {
      byte[] hardwareAddress = (byte[])m.invoke(iface);
      return format(hardwareAddress);
    }

    public String toString() {
      return "Java6";
    }
  }

  private static class WindowsImpl implements Impl {
    public String getHardwareAddress(NetworkInterface iface) {
      return IpConfig.getMacForDisplayName(iface.getDisplayName());
    }

    public String toString() {
      return IpConfig.class.getSimpleName();
    }
  }

  private static class UnixImpl implements Impl {
    public String getHardwareAddress(NetworkInterface iface) {
      return IfConfig.getMacForName(iface.getName());
    }

    public String toString() {
      return IfConfig.class.getSimpleName();
    }
  }

  /**
   * Masks each byte with 0xff so negative bytes become 128..255, and pads values below 16 with a
   * zero, e.g. bytes 0x0A and 0xFF give "0a:ff". Null or empty input gives null rather than an
   * empty string.
   */
  private static String format(byte[] hardwareAddress) {
    if (hardwareAddress == null || hardwareAddress.length == 0) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < hardwareAddress.length; i++) {
      int b = hardwareAddress[i] & 0xff;
      if (b < 16) {
        sb.append("0");
      }
      sb.append(Integer.toHexString(b));
      if (i < (hardwareAddress.length - 1)) {
        sb.append(":");
      }
    }
    return sb.toString();
  }
}
