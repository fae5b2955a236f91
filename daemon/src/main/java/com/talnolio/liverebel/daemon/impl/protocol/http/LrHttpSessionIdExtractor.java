/*
 * Pulls a session id out of an HTTP request or out of a response; the implementations shown return
 * null when they find none.
 */
package com.talnolio.liverebel.daemon.impl.protocol.http;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface LrHttpSessionIdExtractor {
  public String extract(HttpRequest req) throws HttpException;
  public String extract(HttpResponse res) throws HttpException;
}
