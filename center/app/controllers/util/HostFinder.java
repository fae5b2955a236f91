/*
 * Determines the host address and port that this server records in ConnectionProperties. findHost
 * either re-detects the address from the network interfaces or reuses the stored host, depending
 * on the stored initializer, and writes the result back. findPort prefers a saved port and
 * otherwise derives one from system and Play configuration. Both need a JPA transaction, which
 * their annotation provides.
 */
package controllers.util;

import com.talnolio.liverebel.util.net.NetworkAddressUtil;

import java.net.Inet4Address;
import java.util.Properties;

import models.ConnectionProperties;

import org.apache.commons.lang.StringUtils;

import play.Logger;
import play.Play;
import play.db.jpa.Transactional;

public class HostFinder {

  private static final int DEFAULT_PORT = 9001;

  @Transactional
  public static String findHost() {
    ConnectionProperties.HostInitializer hostInitializer = ConnectionProperties.getHostInitializer();
    String result = null;
    // A host first set by detection is re-detected on every call, so it follows address changes; a
    // host from any other initializer is kept as stored.
    if(hostInitializer != null && hostInitializer == ConnectionProperties.HostInitializer.HOST_FINDER) {
      result = detectHost();
    } else {
      result = ConnectionProperties.getHost();
    }

    // A missing or blank stored host falls back to detection and is then marked with the
    // HOST_FINDER initializer.
    if(StringUtils.isBlank(result)) {
      result = detectHost();
      hostInitializer = ConnectionProperties.HostInitializer.HOST_FINDER;
    }
    
    ConnectionProperties.setHost(result, hostInitializer);
    return result;
  }

  public static String detectHost() {
    String result = null;
    if("dev".equalsIgnoreCase(Play.configuration.getProperty("application.mode"))) {
      Logger.info("Using localhost instead of detecting host because application.mode=dev");
      result = "localhost";
    }

    try {
      Inet4Address address = null;
      if (result == null) {
        address = NetworkAddressUtil.getLocalIPv4Address();
      }
      if (address != null) {
        result = address.getHostAddress();
        Logger.debug("Found host: %s", result);
      } else {
        result = "localhost";
        Logger.warn("Could not find local host address, using '%s' instead", result);
      }
    } catch (Exception ex) {
      Logger.error(ex, "Unable to extract host address");
      result = "localhost";
    }
    
    return normalizeIpAddress(result);
  }
  
  @Transactional
  public static int findPort() {
    int port = detectPortForAgents();
    ConnectionProperties.setPort(port);
    return port;
  }
  
  /**
   * Once findPort has stored a port, later calls return it without consulting configuration.
   */
  public static int detectPortForAgents() {    
    Integer savedPort = ConnectionProperties.getPort(); 
    if (savedPort != null) return savedPort;
    
    return findActualPort();
  }
  
  /**
   * Order is the port system property, then http.port, then https.port, then 9001; a non-numeric
   * value throws NumberFormatException.
   */
  public static int findActualPort() {
    String systemPort = System.getProperty("port");

    if (StringUtils.isNotBlank(systemPort)) {
      Logger.debug("Found port from system property: %s", systemPort);
      return Integer.valueOf(systemPort);
    }

    Properties conf = Play.configuration;

    String httpPort = conf.getProperty("http.port");
    if (StringUtils.isNotBlank(httpPort)) {
      Logger.debug("Found HTTP port from Play configuration: %s", httpPort);
      return Integer.valueOf(httpPort);
    }

    String httpsPort = conf.getProperty("https.port");
    if (StringUtils.isNotBlank(httpsPort)) {
      Logger.debug("Found HTTPS port from Play configuration: %s", httpsPort);
      return Integer.valueOf(httpsPort);
    }

    Logger.debug("Using default port: %d", DEFAULT_PORT);
    return DEFAULT_PORT;
  }
  
  /**
   * Strips an IPv6 scope suffix: "fe80::1%eth0" becomes "fe80::1"; a '%' at index 0, or no '%',
   * leaves the string unchanged.
   */
  public static String normalizeIpAddress(String displayAddress) {
    int index = displayAddress.indexOf("%");
    return (index > 0) ? displayAddress.substring(0, index) : displayAddress;
  }
}
