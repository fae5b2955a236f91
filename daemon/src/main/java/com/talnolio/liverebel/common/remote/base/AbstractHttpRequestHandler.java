/*
 * Adapts servlet request handling to character streams: handle(request, response) passes the
 * request's reader and the response's writer to the abstract handle(Reader, Writer) that
 * subclasses implement.
 */
package com.talnolio.liverebel.common.remote.base;

import java.io.Reader;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractHttpRequestHandler implements LrHttpRequestHandler {

  public void handle(HttpServletRequest request, HttpServletResponse response) throws Exception {
    handle(request.getReader(), response.getWriter());
  }

  public abstract void handle(Reader in, Writer out) throws Exception;
}
