/*
 * Works out the application's base URL at startup and keeps its parts in static fields.
 * onConfigurationRead lets matching system properties override configuration settings.
 * onApplicationStart then derives the protocol and context path and hands host and port to
 * setConnection, which builds url. setConnection reads protocol and path, so those must be set
 * before it is called.
 */
package controllers.util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.net.URISyntaxException;

import play.Logger;
import play.Play;
import play.PlayPlugin;

public class AppUrlPlugin extends PlayPlugin {
  public static String protocol;
  
  static String host;
  public static String port;
  public static String path;
  public static String url;
  
  
  /**
   * A system property named as a setting of application.conf wins over it, e.g.
   * -DupdateCheck.updateUrl=http://127.0.0.1:8080/latest.
   */
  @Override
  public void onConfigurationRead() {
    for (String key : Play.configuration.stringPropertyNames()) {
      if (System.getProperty(key) != null) {
        Play.configuration.setProperty(key, System.getProperty(key));
      }
    }
  }

  @SuppressFBWarnings(value="ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification="called only once on application start/reload")
  @Override
  public void onApplicationStart() {
    try {
      protocol = findProtocol();
      path = findPath();
      setConnection(HostFinder.findHost(), HostFinder.findPort());
      
    } catch (Throwable t) {
      // Failures are only logged, so url and the other fields may stay null after startup.
      Logger.error(t, "Error occured.");
    }
  }
  
  private static String findProtocol() {
    // HTTPS is assumed whenever http.port is not configured.
    if(Play.configuration.getProperty("http.port") != null) {
      Logger.debug("Using HTTP protocol.");
      return "http";
    }
    Logger.debug("Using HTTPS protocol.");
    return "https";
  }
  
  private static String findPath() {
    String result = System.getProperty("contextPath");
    if (result == null) {
      result = "";
    } else if (result.length() > 0 && !result.startsWith("/")) {
      // A contextPath of "app" becomes "/app", while an empty value stays empty.
      result ="/" + result;
    }
    return result;
  }
  
  public static String getHost() {
    return host;
  }
  
  public static void setConnection(String host, int port) {
    AppUrlPlugin.host = host;
    AppUrlPlugin.port = String.valueOf(port);
    
    try {
      AppUrlPlugin.url = new URI(protocol, null, host, port, path, null, null).toString();
    } catch (URISyntaxException use) {
      throw new RuntimeException("bad url syntax", use);
    }
  }

}
