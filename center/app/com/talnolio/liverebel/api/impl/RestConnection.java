package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.http.LiveRebelSSLProtocolSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;

import play.Logger;

import util.StringUtil;

public class RestConnection {

  DefaultHttpClient httpClient;
  private BasicHttpContext context;
  private boolean verbose;
  String serverUrl;

  /**
   * Constructor method sets up the http client for communication with the
   * server.
   */
  public RestConnection(String host, int primaryPort, boolean verbose, String username) {
    context = new BasicHttpContext();
    this.serverUrl = host;
    this.verbose = verbose;
    // Set up HTTP Client and connection timeout
    HttpParams params = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(params, 20000);
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

    // Register https scheme for requests
    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme("https", primaryPort, new LiveRebelSSLProtocolSocketFactory()));

    ClientConnectionManager cm = new ThreadSafeClientConnManager(schemeRegistry);
    httpClient = new DefaultHttpClient(cm, params);

    if (username != null) {
      // Include authorization header to every request.
      httpClient.addRequestInterceptor(new Authenticator(username, null), 0);
    }
    // Shut down the HTTP connection manager upon jvm shutdown
    Runtime.getRuntime().addShutdownHook(new ConnectionShutdownThread(this));
  }

  /** Constructor when no username specified */
  public RestConnection(String host, int primaryPort, boolean verbose) {
    this(host, primaryPort, verbose, null);

    Logger.debug("Created RestConnection to %s:%d", host, primaryPort);
  }

  // GET

  /** returns the response body as a string, or null if the status is not 200 */
  public String get(String operation) {
    return method(new HttpGet(serverUrl + operation));
  }

  // PUT

  /** returns the response body as a string, or null if the status is not 200 */
  public String put(String operation) {
    return method(new HttpPut(serverUrl + operation));
  }

  // DELETE

  /** returns the response body as a string, or null if the status is not 200 */
  public String delete(String operation) {
    return method(new HttpDelete(serverUrl + operation));
  }

  /** returns the response body as a string, or null if the status is not 200 */
  public String get(String operation, Map<String, Object> params) {
    String url = toURL(serverUrl + operation, params);
    return method(new HttpGet(url));
  }

  /** returns the response body as a string, or null if the status is not 200 */
  public String put(String operation, Map<String, Object> params) {
    return method(new HttpPut(toURL(serverUrl + operation, params)));
  }

  /** returns the response body as a string, or null if the status is not 200 */
  public String delete(String operation, Map<String, Object> params) {
    return method(new HttpDelete(toURL(serverUrl + operation, params)));
  }

  /** returns the response body as a string, or null if the status is not 200 */
  public String post(String operation, Map<String, Object> params) {
    HttpPost httppost = new HttpPost(serverUrl + operation);
    httppost.setHeader("Accept", "application/json");
    MultipartEntity reqEntity = new MultipartEntity();
    for (java.util.Map.Entry<String, Object> entry: params.entrySet()) {
      String key = entry.getKey();
      Object smth = entry.getValue();
      ContentBody part = null;
      if (smth instanceof File) {
        part = new FileBody((File) smth);
      } else {
        try {
          part = new StringBody(smth.toString());
        } catch (UnsupportedEncodingException e) {}
      }
      if (part != null) {
        reqEntity.addPart(key, part);
      }
    }
    httppost.setEntity(reqEntity);

    return method(httppost);
  }

  /** returns the response body as a string, or null if the status is not 200 */
  private String method(HttpUriRequest method) {
    // always set the accept header which defines the return format
    method.setHeader("Accept", "application/json");
    String url = null;
    try {
      url = method.getURI().toURL().toString();
    } catch (MalformedURLException ignore) {}

    try {
      HttpResponse response = this.httpClient.execute(method, context);
      String result = getStringFromResponse(response.getEntity());

      switch (response.getStatusLine().getStatusCode()) {
        case 200:
          return result;
        default:
          Logger.warn("Not 200 response from " + url + ", status = "
              + response.getStatusLine().getStatusCode() + ", result = " + result);
      }
    } catch (IOException e) {
      if (verbose) {
        e.printStackTrace();
      }
      throw new RuntimeException(e.getMessage() + " at " + serverUrl);
    }

    return null;
  }

  /**
   * Get the string from HttpEntity converting it into byte array and then into
   * UTF-8 string
   */
  private String getStringFromResponse(HttpEntity entity) throws IOException {
    if (entity == null) {
      return null;
    }
    int length = (int) entity.getContentLength();
    if (length < 0) {
      length = 4096;
    }
    ByteArrayOutputStream os = new ByteArrayOutputStream(length);
    entity.writeTo(os);
    entity.consumeContent();
    return StringUtil.utf8String(os.toByteArray());
  }

  /** Convert the given parameters to a URL. */
  private static String toURL(String baseURL, Map<String, Object> params) {
    if (params == null || params.isEmpty()) {
      return baseURL;
    }
    return baseURL + "?" + join(getParamEntries(params), "&");
  }

  private static List<String> getParamEntries(Map<String, Object> params) {
    List<String> result = new ArrayList<String>();
    for (java.util.Map.Entry<String, Object> e: params.entrySet()) {
      String name = e.getKey();
      Object value = e.getValue();
      if (value instanceof Collection) {
        for (Object element: (Collection<?>) value) {
          result.add(name + "=" + encode(element));
        }
      } else if (value != null) {
        // ignore the values that are null
        result.add(name + "=" + encode(value));
      }
    }
    return result;
  }

  private static String encode(Object value) {
    try {
      return URLEncoder.encode(String.valueOf(value), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  private static String join(Collection<String> elements, String separator) {
    StringBuilder sb = new StringBuilder();
    for (Iterator<String> it = elements.iterator(); it.hasNext();) {
      sb.append(it.next());
      if (it.hasNext()) {
        sb.append(separator);
      }
    }
    return sb.toString();
  }
}
