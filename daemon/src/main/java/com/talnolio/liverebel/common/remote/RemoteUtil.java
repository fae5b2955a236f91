/*
 * Builds https addresses for the command center from properties and picks the next one to use. It
 * alternates between the default address and an optional failover address.
 */
package com.talnolio.liverebel.common.remote;

import com.talnolio.liverebel.common.util.PropertyManager;

import java.net.URI;
import java.net.URISyntaxException;

public class RemoteUtil {

  public static final String FAILOVER_PORT_PROPERTY = "failoverNextServerPort";
  public static final String FAILOVER_HOST_PROPERTY = "failoverNextServerHost";
  private static final int DEFAULT_PORT = 9001;
  private static final String DEFAULT_HOST = "localhost";
  private static final String SCHEME = "https";

  public static URI getCommandCenterDefaultAddress() {
    String host = PropertyManager.getString("liverebel.host", DEFAULT_HOST);
    int port = PropertyManager.getInteger("liverebel.port", DEFAULT_PORT);
    return makeUrl(host, port);
  }

  public static URI getCommandCenterFailoverAddress() {
    URI url = null;
    String host = PropertyManager.getProperty(FAILOVER_HOST_PROPERTY);
    int port = PropertyManager.getInteger(FAILOVER_PORT_PROPERTY, -1);
    if (host != null || port != -1) {
      if (host == null) {
        host = DEFAULT_HOST;
      }
      if (port == -1) {
        port = DEFAULT_PORT;
      }
      url = makeUrl(host, port);
      if (getCommandCenterDefaultAddress().equals(url)) {
        return null;
      }
    }

    return url;
  }

  public static URI getNewCommandCenterAddress(URI currentUrl) {
    URI defaultUrl = getCommandCenterDefaultAddress();
    if (currentUrl == null) {
      return defaultUrl;
    }

    // Moves from the default to the failover address, and from any other address back to the
    // default. Without a failover address the default is returned again.
    if (currentUrl.equals(defaultUrl)) {
      URI failoverUrl = getCommandCenterFailoverAddress();
      return (failoverUrl != null) ? failoverUrl: defaultUrl;
    } else {
      return defaultUrl;
    }
  }

  private static URI makeUrl(String host, int port) {
    String path = PropertyManager.getProperty("liverebel.path");
    // A path such as lr becomes /lr. This URI constructor rejects a relative path when a host is
    // given.
    if (path != null && path.length() > 0 && !path.startsWith("/")) {
      path = "/" + path;
    }
    try {
      return new URI(SCHEME, null, host, port, path, null, null);
    } catch (URISyntaxException e) {
      // The checked URISyntaxException is wrapped so that callers need no throws clause.
      throw new RuntimeException(e);
    }
  }
}
