/*
 * Reads a session id from one named cookie, in the Cookie headers of a request or in the
 * Set-Cookie headers of a response. Both methods skip empty header values, parse each remaining
 * value into name-value pairs with the HttpCore header parser, and return the value of the first
 * pair that matches. They return null when no header holds the cookie.
 */
package com.talnolio.liverebel.daemon.impl.protocol.http;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeaderValueParser;

public class LrHttpSessionIdExtractorFromCookie implements LrHttpSessionIdExtractor {
  /**
   * Compared with equals, so matching is case-sensitive: a cookie named "jsessionid" does not
   * match "JSESSIONID".
   */
  private final String cookieName;

  public LrHttpSessionIdExtractorFromCookie(String cookieName) {
    // Rejecting null here means the equals calls in both extract methods can never throw on the
    // receiver.
    if(cookieName == null)
      throw new IllegalArgumentException("cookie name cannot be null!");
    this.cookieName = cookieName;
  }

  /**
   * It extracts session id from "Cookie" http header.
   */
  public String extract(HttpRequest req) {
    Header[] cookieHeaders = req.getHeaders("Cookie");
    for(int i = 0; i < cookieHeaders.length; i++) {
      Header cookieHeader = cookieHeaders[i];
      String cookieHeaderValue = cookieHeader.getValue();
      if(cookieHeaderValue == null || cookieHeaderValue.length() == 0)
        continue;
      // One Cookie header can carry several cookies, so every pair is checked; for example "a=1;
      // JSESSIONID=xyz" with cookie name JSESSIONID yields the pairs a and JSESSIONID and returns
      // "xyz".
      NameValuePair[] cookies = BasicHeaderValueParser.parseParameters(cookieHeaderValue, BasicHeaderValueParser.DEFAULT);
      for(int j = 0; j < cookies.length; j++) {
        NameValuePair cookie = cookies[j];
        if(this.cookieName.equals(cookie.getName())) {
          return cookie.getValue();
        }
      }
    }
    return null;
  }

  /**
   * It extracts session id from "Set-Cookie" http header.
   */
  public String extract(HttpResponse res) {
    Header[] cookieHeaders = res.getHeaders("Set-Cookie");
    for(int i = 0; i < cookieHeaders.length; i++) {
      Header cookieHeader = cookieHeaders[i];
      String cookieHeaderValue = cookieHeader.getValue();
      if(cookieHeaderValue == null || cookieHeaderValue.length() == 0)
        continue;
      NameValuePair[] params = BasicHeaderValueParser.parseParameters(cookieHeaderValue, BasicHeaderValueParser.DEFAULT);
      if(params == null || params.length <= 0)
        continue;
      // Only the leading pair names the cookie being set, so an attribute that shares the cookie's
      // name can never be taken for it.
      if(cookieName.equals(params[0].getName())) {
        // after this param there are probably things like 'Path="/"' or 'Version="1"'
        // which we don't care no need to process it atm
        return params[0].getValue();
      }
    }
    return null;
  }
}
