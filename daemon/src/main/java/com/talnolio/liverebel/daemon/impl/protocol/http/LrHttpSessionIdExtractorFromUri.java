/*
 * Reads a session id embedded in a URI path after a fixed prefix. For a request it looks at the
 * request-line URI; for a redirect response it looks at the first Location header. Both parse the
 * string into a java.net.URI, turning syntax errors into ProtocolException, and then share
 * getSessionIdFromUri. The result is null when the prefix is absent or the response is not a
 * redirect.
 */
package com.talnolio.liverebel.daemon.impl.protocol.http;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;

// implementation that reads session ids encoded into urls like so:
// http://localhost/app/admin;jsessionid=0EX0leZqdyt9500MhhRu4s7S
// for example.
public class LrHttpSessionIdExtractorFromUri implements LrHttpSessionIdExtractor {
  private final String uriParamPrefix;
  /**
   * Optional; when null, the id runs to the end of the path.
   */
  private final String uriParamSuffix;

  public LrHttpSessionIdExtractorFromUri(String uriParamPrefix) {
    this(uriParamPrefix, null);
  }

  public LrHttpSessionIdExtractorFromUri(String uriParamPrefix, String uriParamSuffix) {
    if(uriParamPrefix == null)
      throw new IllegalArgumentException("uriParamPrefix cannot be null!");
    this.uriParamPrefix = uriParamPrefix;
    this.uriParamSuffix = uriParamSuffix;
  }

  public String extract(HttpRequest req) throws HttpException {
    URI uri = parseUri(req.getRequestLine().getUri());
    return getSessionIdFromUri(uri);
  }

  private String getSessionIdFromUri(URI uri) {
    String path = uri.getPath();
    // Only the first occurrence counts, and the id is everything after it up to the end of the
    // path; getPath leaves the query string out. For example, prefix ";jsessionid=" on
    // "/app/admin;jsessionid=ABC" gives "ABC".
    int pos = path.indexOf(uriParamPrefix);
    if(pos > -1) {
      String sessionId = path.substring(pos + uriParamPrefix.length());
      // The suffix is removed only when it sits at the very end; with suffix "/", "ABC/" becomes
      // "ABC" and "ABC" stays unchanged.
      if(uriParamSuffix != null && sessionId.endsWith(uriParamSuffix))
        sessionId = sessionId.substring(0, sessionId.length() - uriParamSuffix.length());
      return sessionId;
    }
    return null;
  }

  private URI parseUri(String uri) throws ProtocolException {
    try {
      return new URI(uri);
    } catch(URISyntaxException ex) {
      throw new ProtocolException("Invalid request URI: " + uri, ex);
    }
  }

  public String extract(HttpResponse res) throws HttpException {
    int statusCode = res.getStatusLine().getStatusCode();

    // Only these five redirect statuses are inspected; any other status, even one with a Location
    // header, yields null.
    switch(statusCode) {
    case HttpStatus.SC_MULTIPLE_CHOICES:
    case HttpStatus.SC_MOVED_TEMPORARILY:
    case HttpStatus.SC_MOVED_PERMANENTLY:
    case HttpStatus.SC_SEE_OTHER:
    case HttpStatus.SC_TEMPORARY_REDIRECT:
      {
        Header[] headers = res.getHeaders("Location");
        // Only the first Location header is examined.
        if(headers != null && headers.length > 0) {
          URI uri = parseUri(headers[0].getValue());
          return getSessionIdFromUri(uri);
        }
      }
    }

    return null;
  }
}
