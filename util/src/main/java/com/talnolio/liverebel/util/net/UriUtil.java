package com.talnolio.liverebel.util.net;

import java.net.URI;
import java.net.URISyntaxException;

public class UriUtil {

  /**
   * @return scheme://host:port with no path; an IPv6 literal host is put in brackets.
   */
  public static URI newURI(String scheme, String host, int port) {
    try {
      return new URI(scheme, null, host, port, null, null, null);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
