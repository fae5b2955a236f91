/*
 * Serves one exported HTTP path; any exception thrown becomes a 500 response.
 */
package com.talnolio.liverebel.common.remote.base;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface LrHttpRequestHandler {
  void handle(HttpServletRequest req, HttpServletResponse resp) throws Exception;
}
