/*
 * Forwards an incoming servlet request to the remote side over its REST connection and copies the
 * answer back. GET maps to a client GET on the same path info; any other method is sent as a POST
 * carrying the request body stream and form parameters. The query string and every request header
 * are copied onto the client method, and after execution the status, response headers and body are
 * written to the servlet response.
 */
package com.talnolio.liverebel.common.remote.base;

import com.talnolio.liverebel.common.remote.IRemote;
import com.talnolio.liverebel.common.remote.IRestConnection;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

public class ProxyHttpRequestHandler implements LrHttpRequestHandler {
  private final IRemote remote;

  public ProxyHttpRequestHandler(IRemote remote) {
    this.remote = remote;
  }
  
  public void handle(HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    String m = request.getMethod();
    
    IRestConnection c = remote.getConnection();
    HttpMethodBase clientMethod;
    // Only "GET" is treated specially; PUT, DELETE or any other method is forwarded as POST.
    if ("GET".equals(m)) {
      clientMethod = c.newGetMethod(request.getPathInfo());
    } else {
      PostMethod postMethod = c.newPostMethod(request.getPathInfo());
      clientMethod = postMethod;

      // The body is streamed from the servlet input with the original content type, not buffered.
      postMethod.setRequestEntity(
          new InputStreamRequestEntity(request.getInputStream(),
              request.getContentType()));
      // Each value of a repeated parameter is added separately, so a=1&a=2 yields two "a"
      // parameters.
      Enumeration en = request.getParameterNames();
      while (en.hasMoreElements()) {
        String paramName = (String) en.nextElement();
        String[] paramValues = request.getParameterValues(paramName);
        for (int i = 0; i < paramValues.length; i++) {
          postMethod.addParameter(paramName, paramValues[i]);
        }
      }
    }
    
    // A null query string leaves the client method's query untouched.
    if (request.getQueryString() != null) {
      clientMethod.setQueryString(request.getQueryString());
    }

    Enumeration en = request.getHeaderNames();
    while (en.hasMoreElements()) {
      String headerName = (String) en.nextElement();
      Enumeration ven = request.getHeaders(headerName);
      while (ven.hasMoreElements()) {
        String headerValue = (String) ven.nextElement();
        clientMethod.addRequestHeader(headerName, headerValue);
      }
    }
    
    // Blocks until the remote call completes and yields the response body as a string.
    String result = c.execute(clientMethod);
    
    // Remote status and headers are copied before the body is written.
    response.setStatus(clientMethod.getStatusCode());
    Header h[] = clientMethod.getResponseHeaders();
    for (int i = 0; i < h.length; i++) {
      Header header = h[i];
      response.addHeader(header.getName(), header.getValue());
    }
    response.getWriter().write(result);
  }
}
