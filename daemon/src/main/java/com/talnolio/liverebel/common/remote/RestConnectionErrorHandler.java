/*
 * Declares callbacks for the two failure kinds of an HTTP call: an unexpected status code, or an
 * IOException during execution.
 */
package com.talnolio.liverebel.common.remote;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethodBase;

public interface RestConnectionErrorHandler {

  void handleError(HttpMethodBase method, String url, int status);

  void handleError(HttpMethodBase method, String url, IOException e);
}
