package com.talnolio.liverebel.api.impl;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Adds a Basic authorization header to every request; a Command Center takes an auth token given
 * as the user name.
 */
public class Authenticator implements HttpRequestInterceptor {

  private final String header;

  public Authenticator(String username, String password) {
    String credentials = username + ":" + (password == null ? "" : password);
    this.header = "Basic " + new String(Base64.encodeBase64(credentials.getBytes()));
  }

  public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
    request.setHeader("Authorization", header);
  }
}
