/*
 * Sends GET and POST requests through a commons-httpclient HttpClient to paths under a fixed
 * context path, and returns the response body as a String or copies it to a stream. Each public
 * request method builds its GetMethod or PostMethod through newGetMethod/newPostMethod, which
 * prepend contextPath, and then passes it to execute. execute runs the method and maps any status
 * other than 200 to UnauthorizedException (401) or RemoteError, and an IOException to
 * ConnectException. It releases the connection in a finally block. Within this class the stored
 * URI is read only to build URL text for logs and exceptions.
 */
package com.talnolio.liverebel.common.remote;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestConnection implements IRestConnection {
  private static final Logger log = LoggerFactory.getLogger(RestConnection.class);
  /**
   * Only the scheme, host and port of this URI are read, to compose full URLs for trace logs and
   * error messages.
   */
  private final URI url;
  private final HttpClient httpclient;
  private final HttpMethodRetryHandler retryHandler;
  private final String contextPath;

  public RestConnection(URI url, HttpClient httpclient, String contextPath, HttpMethodRetryHandler retryHandler) {
    this.url = url;
    this.httpclient = httpclient;
    // ObjectUtils.toString turns null into "", so a null context path leaves request paths
    // unprefixed instead of starting them with "null".
    this.contextPath = ObjectUtils.toString(contextPath);
    this.retryHandler = retryHandler;
  }

  /**
   * Returns null when no HttpClient was given, so callers can ask for the host setup without a
   * client.
   */
  public HostConfiguration getHostConfiguration() {
    if (httpclient == null) {
		return null;
	}
    return httpclient.getHostConfiguration();
  }

  public String getContextPath() {
    return contextPath;
  }

  @Override
  public String get(String uri) {
    return execute(newGetMethod(uri));
  }

  public String get(String uri, Map params) {
    GetMethod method = newGetMethod(uri);
    // Each map value is stringified with toString, so a null value fails with
    // NullPointerException.
    method.setQueryString(toNameValuePairs(params));
    return execute(method);
  }

  /**
   * Streams the body into out instead of buffering it as a String; out belongs to the caller and
   * is not closed here.
   */
  public void get(String uri, Map params, OutputStream out) {
    GetMethod method = newGetMethod(uri);
    method.setQueryString(toNameValuePairs(params));
    execute(method, out);
  }

  public GetMethod newGetMethod(String uri) {
    // Plain concatenation: context "/api" and uri "/status" give "/api/status"; no slash is
    // inserted, so one of the two must supply it.
    return new GetMethod(contextPath+uri);
  }
  public PostMethod newPostMethod(String uri) {
    return new PostMethod(contextPath+uri);
  }

  public String post(String uri, String body) {
    return post(uri, null, body);
  }

  public String post(String uri, Map queryParams, String body) {
    PostMethod method = newPostMethod(uri);

    // Only this JSON-body POST path installs the retry handler; the GET and multipart POST paths
    // leave the method's retry setting as it is.
    if (retryHandler != null) {
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, retryHandler);
	}

    if (queryParams != null) {
		method.setQueryString(toNameValuePairs(queryParams));
	}
    // A null body sends the POST with no request entity, which is what post(uri) relies on.
    if (body != null) {
		method.setRequestEntity(toJsonRequestEntity(body));
	}
    return execute(method);
  }

  public String post(String uri) {
    return post(uri, null, null);
  }

  /**
   * Sends params as multipart form data. File values become file parts, and a missing file
   * surfaces as a RuntimeException wrapping FileNotFoundException. PartSource values become file
   * parts read from that source, and any other value becomes a text part from toString.
   */
  @Override
  public String post(String uri, Map params) {
    PostMethod method = newPostMethod(uri);
    // Sized from params.size() and filled one slot per entry in iteration order, so every slot is
    // set.
    Part[] parts = new Part[params.size()];
    int i=0;
    for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry) it.next();
      String name = (String) entry.getKey();
      Object value = entry.getValue();
      if (value instanceof File) {
        try {
          parts[i++] =  new FilePart(name, (File)value);
        } catch (FileNotFoundException e) {
          throw new RuntimeException(e);
        }
      }
      else if (value instanceof PartSource) {
        parts[i++] = new FilePart(name, (PartSource)value);
      }
      else {
        parts[i++] =  new StringPart(name, value.toString());
      }
    }
    method.setRequestEntity(new MultipartRequestEntity(parts, method.getParams()));
    return execute(method);
  }

  /**
   *
   * @param method Method.
   * @return Response.
   *
   * @throws UnauthorizedException if authentication is needed.
   * @throws ConnectException Connection problem.
   * @throws RemoteError Remote error.
   */
  public String execute(HttpMethodBase method) {
    String url = getUrl(method);
    if (log.isTraceEnabled()) {
		log.trace("URL: {}", url);
	}
    try {
      int status = httpclient.executeMethod(method);
      // Only 200 counts as success; any other status, including other 2xx codes such as 201 or
      // 204, goes to handleError.
      if (status != HttpStatus.SC_OK) {
		// handleError reads the error body, so it has to run before releaseConnection in the
		// finally block.
		throw handleError(method, url, status);
	}
      String result = method.getResponseBodyAsString();
      if (log.isTraceEnabled()) {
		log.trace("Response: "+result);
	}
      return result;
    }
    catch(IOException e) {
      throw handleError(method, url, e);
    }
    finally {
      // Runs on success and on every exception, so the connection goes back to the client even
      // when an error is thrown.
      method.releaseConnection();
    }
  }

  private void execute(HttpMethodBase method, OutputStream out) {
    String url = getUrl(method);
    if (log.isTraceEnabled()) {
		log.trace("URL: {}", url);
	}
    InputStream in = null;
    try {
      int status = httpclient.executeMethod(method);
      if (status != HttpStatus.SC_OK) {
		throw handleError(method, url, status);
	}
      in = new BufferedInputStream(method.getResponseBodyAsStream());
      int length = IOUtils.copy(in, out);
      if (log.isTraceEnabled()) {
		log.trace("Response length: "+length);
	}
    }
    catch(IOException e) {
      throw handleError(method, url, e);
    }
    finally {
      // closeQuietly tolerates a null stream, which is the case when the call failed before the
      // body was opened.
      IOUtils.closeQuietly(in);
      method.releaseConnection();
    }
  }

  private String getUrl(HttpMethodBase method) {
    String queryString = method.getQueryString();
    return getFullUrl(method.getPath()+(queryString != null ? "?"+queryString : ""));
  }

  public String getFullUrl(String pathAndQueryInfo) {
    return url.getScheme()+"://"+url.getHost()+":"+url.getPort()+pathAndQueryInfo;
  }

  /**
   * Returns the exception instead of throwing it, so callers write "throw handleError(...)".
   * Reading the body can itself throw IOException, which the caller's catch then maps to
   * ConnectException.
   */
  private RuntimeException handleError(HttpMethodBase method, String url, int status) throws IOException {
    String body = method.getResponseBodyAsString();
    if (status == UnauthorizedException.STATUS_CODE) {
      return new UnauthorizedException("Unauthorized! "+"Could not connect to '"+url+"', status = "+status);
    }
    else {
		return new RemoteError(url, status, body);
	}
  }

  private RuntimeException handleError(HttpMethodBase method, String url, IOException e) {
	  return new ConnectException("Could not connect to '"+url+"': "+e+", "+e.getMessage());
  }

  public static StringRequestEntity toJsonRequestEntity(String body) {
    try {
		return new StringRequestEntity(body, "application/json", "UTF-8");
	} catch (UnsupportedEncodingException e) {
		// Every Java platform must support UTF-8, so this branch is not expected to run.
		throw new AssertionError("UTF-8 should be supported");
	}
  }

  /**
   * Keys are cast to String, so a key of another type fails with ClassCastException.
   */
  private static NameValuePair[] toNameValuePairs(Map params) {
    NameValuePair[] pairs = new NameValuePair[params.size()];
    int i = 0;
    for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry e = (Map.Entry) it.next();
      String name = (String) e.getKey();
      String value = e.getValue().toString();
      pairs[i++] = new NameValuePair(name, value);
    }
    return pairs;
  }
  public URI getUrl() {
    return url;
  }

  public String toString() {
    // Concatenating with "" makes a null url print as "null" instead of throwing.
    return ""+url;
  }
}
