package com.talnolio.liverebel.daemon.impl.protocol.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

public class LrHttpSessionIdExtractorTest {
  private final LrHttpSessionIdExtractor cookie = new LrHttpSessionIdExtractorFromCookie("JSESSIONID");
  private final LrHttpSessionIdExtractor uri = new LrHttpSessionIdExtractorFromUri(";jsessionid=");

  @Test
  public void readsTheSessionOfARequestFromItsCookieOrPath() throws Exception {
    BasicHttpRequest req = new BasicHttpRequest("GET", "/app/admin;jsessionid=FROMURI?x=1");
    assertNull(cookie.extract(req));
    assertEquals("FROMURI", uri.extract(req));
    req.addHeader("Cookie", "other=1; JSESSIONID=\"ABC\"");
    assertEquals("ABC", cookie.extract(req));
    assertNull(uri.extract(new BasicHttpRequest("GET", "/app/?jsessionid=QUERY")));
  }

  @Test
  public void readsTheSessionOfAResponseFromSetCookieOrRedirect() throws Exception {
    HttpResponse res = new BasicHttpResponse(HttpVersion.HTTP_1_1, 302, "Found");
    res.addHeader("Set-Cookie", "other=JSESSIONID; JSESSIONID=NOTME");
    res.addHeader("Location", "http://host/app/login;jsessionid=MOVED");
    assertNull(cookie.extract(res));
    assertEquals("MOVED", uri.extract(res));
    res.addHeader("Set-Cookie", "JSESSIONID=NEW; Path=/app; HttpOnly");
    assertEquals("NEW", cookie.extract(res));
    res.setStatusCode(200);
    assertNull(uri.extract(res));
  }
}
