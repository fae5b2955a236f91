package com.talnolio.liverebel.daemon.impl.util;

import com.talnolio.liverebel.common.util.AgentFileUtil;
import com.talnolio.liverebel.common.util.PropertyManager;
import com.talnolio.liverebel.util.net.NetworkAddressUtil;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to identify current JVM.
 */
public class JvmId {
  private static final Logger log = LoggerFactory.getLogger(JvmId.class);

  /**
   * System property key. If value of this property is not specified manually, then automatically
   * calculated value will be used
   */
  public static final String PROPERTY_REBEL_JVM_ID = "rebel.jvm_id";

  private static final String PROPERTY_DAEMON_PRIVATE_API_HOST = "daemon.private.api.host";
  private static final String PROPERTY_AGENT_HOST = "agent.host";

  private final String id;
  private final String name;

  /**
   * The name comes from agent.host, then daemon.private.api.host; if both are unset, the resolved
   * address or "localhost" is used instead.
   */
  public JvmId() {
    //Looking up the used daemon address in following order:
    String name = PropertyManager.getProperty(PROPERTY_AGENT_HOST);
    if (name == null) {
      name = PropertyManager.getProperty(PROPERTY_DAEMON_PRIVATE_API_HOST);
    }
    // Resolved even when rebel.jvm_id is set, because the name fallback below needs the address.
    InetAddress addr = getHostAddress(name);
    String id = PropertyManager.getProperty(PROPERTY_REBEL_JVM_ID);
    // An explicit rebel.jvm_id property overrides the calculated hash.
    if (id == null) {
      id = calculateJvmId(addr, AgentFileUtil.getHomeDir().getAbsolutePath());
    }

    if (name == null) {
      if (addr == null) {
        name = "localhost";
      } else {
        name = addr.getHostAddress();
      }
    }

    this.id = id;
    this.name = name;
  }

  /**
   * Provides id of JVM this daemon is located in. This id should be unique within the whole
   * network.
   * 
   * @return String
   */
  public String getId() {
    return id;
  }

  /**
   * Provides id of daemon located in this JVM. This id should be unique within the whole network.
   * 
   * @return String
   */
  public String getDaemonId() {
    // For example, id "abc" gives "abc_daemon".
    return id + "_daemon";
  }

  /**
   * Provides name of JVM this daemon is located in. This name is usually hostname, but it may be
   * something else for some more exotic setups.
   * 
   * @return String
   */
  public String getName() {
    return name;
  }
  
  /**
   * JVM id is deduced from:
   * 1. MAC address
   * 2. IP address
   * 3. Home directory of rebel
   *
   */
  private static String calculateJvmId(InetAddress addr, String path) {
    // MD5 of the serialized home path, then hardware address and IP when an address is known, so
    // the same host and home directory give the same id across restarts. Changing the write order
    // changes every id.
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bos);
      
      out.writeObject(path);
      if (addr != null) {
        out.writeObject(NetworkAddressUtil.getHardwareAddress(addr));
        out.writeObject(addr.getHostAddress());
      }
  
      out.flush();
      byte[] bytes = bos.toByteArray();
  
      String result = DigestUtils.md5Hex(bytes);
  
      log.debug("Calculated JVM ID: {}", result);
  
      return result;
    } catch (Exception e) {
      log.warn("Could not calculate JVM ID:", e);
      // Any failure yields this fixed id, so all JVMs that hit it share one id.
      return "unknown_jvm";
    }
  }

  /**
   * Tries the given host, then the local IPv4 address, then InetAddress.getLocalHost(). Returns
   * null only if all three fail; failures are logged at debug and never thrown.
   */
  private static InetAddress getHostAddress(String host) {
    InetAddress result = null;
    if (host != null) {
      try {
        result = InetAddress.getByName(host);
      } catch (Exception e) {
        log.debug("Unable to get host address for '" + host + "':", e);
      }
    }

    if (result == null) {
      try {
        result = NetworkAddressUtil.getLocalIPv4Address();
      } catch (Exception e) {
        log.debug("Unable to get host address:", e);
      }
    }

    if (result == null) {
      try {
        result = InetAddress.getLocalHost();
      } catch (Exception e) {
        log.debug("Unable to get host address:", e);
      }
    }

    log.debug("Local IP: {}", result);

    return result;
  }
}
