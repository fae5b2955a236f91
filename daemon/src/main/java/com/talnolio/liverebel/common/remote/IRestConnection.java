/*
 * HTTP operations on paths relative to the remote base address. Variants take query parameters and
 * a string body, or stream a GET into an OutputStream. There are also factories for raw GET and
 * POST methods, which execute runs and returns the response as a string. getFullUrl builds the
 * complete address used in error reports.
 */
package com.talnolio.liverebel.common.remote;

import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public interface IRestConnection {

   String get(String path);
   
   String get(String path, Map params);

   void get(String path, Map params, OutputStream out);

   String post(String path, String body);

   String post(String path, Map params, String body);

   String post(String path);

   String post(String path, Map params);

   GetMethod newGetMethod(String path);

   PostMethod newPostMethod(String path);

   String execute(HttpMethodBase method);

   String getFullUrl(String path);

}
