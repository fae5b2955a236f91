/*
 * Owns the HTTP client setup for one remote system and can switch between a primary and an
 * optional failover URL. Every URL change runs init, which builds a new HttpClient on one shared
 * pooled connection manager and replaces the RestConnection handed out by getConnection. close
 * shuts the pool down, after which getConnection throws.
 */
package com.talnolio.liverebel.common.remote;

import java.net.URI;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BetterRemote implements IRemote {
	private static final String HTTP = "http";
   private static final String HTTPS = "https";
   
   private static final Logger log = LoggerFactory.getLogger(BetterRemote.class);	

	private final int connectionTimeoutMillis;
	/**
	 * Shared by every HttpClient that init creates, so connections are pooled across failovers.
	 */
	private final MultiThreadedHttpConnectionManager connManager = new MultiThreadedHttpConnectionManager();
	private final HttpMethodRetryHandler retryHandler;
	private RestConnection connection;
	private final String remoteSystemName;
	private URI primaryUrl;
	private URI failoverUrl;
	private URI currentUrl;

	public BetterRemote(String remoteSystemName, URI primaryUrl) {
	   this(remoteSystemName, primaryUrl, null);
	}
	
   public BetterRemote(String remoteSystemName, URI primaryUrl, URI failoverUrl) {
      this(remoteSystemName, primaryUrl, failoverUrl, 30000);
   }

	public BetterRemote(String remoteSystemName, URI primaryUrl, URI failoverUrl, int connectionTimeoutMillis) {
		this(remoteSystemName, primaryUrl, failoverUrl, connectionTimeoutMillis, false);
	}
   
	/**
	 * With retries enabled, each request gets the HttpClient default handler configured for five
	 * retries, including requests already sent. Otherwise the handler is null.
	 */
	public BetterRemote(String remoteSystemName, URI primaryUrl, URI failoverUrl, int connectionTimeoutMillis, boolean retryOnNetworkFailure) {
		this.remoteSystemName = remoteSystemName;
		this.primaryUrl = primaryUrl;
		this.failoverUrl = failoverUrl;
		this.connectionTimeoutMillis = connectionTimeoutMillis;
		retryHandler = retryOnNetworkFailure ? new DefaultHttpMethodRetryHandler(5, true) : null;
		HttpConnectionManagerParams params = new HttpConnectionManagerParams();
		params.setDefaultMaxConnectionsPerHost(10);
		params.setMaxTotalConnections(100);
		connManager.setParams(params);
		
		init(primaryUrl);
	}
   
   public URI getFailoverUrl() {
      return this.failoverUrl;
   }
   
   /**
    * Sets/overrides failover URL. Null sets the current value to only use the primary agent URL.
    */
   public void setFailoverUrl(URI url) {
      log.debug("Setting failover URL to {}", url);
      this.failoverUrl = url;
   }

   /**
    * Only "http" and "https" schemes are accepted. HTTPS uses the custom socket factory and falls
    * back to the protocol's default port when the URL has none.
    */
   private void init(URI url) {
      log.debug("initializing with URL {}", url);
      String host = url.getHost();
      int port = url.getPort();
      String contextPath = url.getPath();
      final Protocol protocol;
      if (HTTPS.equals(url.getScheme())) {
            protocol = new Protocol(HTTPS, new LiveRebelSSLProtocolSocketFactory(), port > 0 ? port : Protocol.getProtocol(HTTPS).getDefaultPort());
      } else if (HTTP.equals(url.getScheme())) {
            protocol = Protocol.getProtocol(HTTP);
      } else {
         throw new IllegalArgumentException("only HTTP and HTTPS URLs supported: " + url);
      }
      
      // Normalises the path into a prefix: null or "/" becomes "", "api" becomes "/api", and
      // "/api" is kept as it is.
      if (contextPath == null || contextPath.equals("/")) {
         contextPath = "";
      } else if (contextPath.length() > 0 && !contextPath.startsWith("/")) {
         contextPath = "/" + contextPath;
      }
      
      if (log.isDebugEnabled()) {
         log.debug("{} address: {}://{}:{}{}", new Object [] {this.remoteSystemName, protocol.getScheme(), host, new Integer(port), contextPath});
      }
      
      HttpClient httpclient = new HttpClient(connManager);
      httpclient.getHostConfiguration().setHost(host, port, protocol);
      httpclient.getParams().setSoTimeout(connectionTimeoutMillis);
      httpclient.getParams().setConnectionManagerTimeout(connectionTimeoutMillis);
      this.connection = new RestConnection(url, httpclient, contextPath, retryHandler);
      this.currentUrl = url;
   }
   
   /**
    * Switches primary to failover when a failover URL is set, and failover back to primary. If the
    * current URL matches neither, for example after setFailoverUrl changed it, nothing switches.
    */
   public void failOver() {
      final URI oldUrl = this.currentUrl;
      URI newUrl = null;
      try {
         // Checked first, so when both URLs are equal the failover branch wins and init reruns on
         // the same address.
         if (this.currentUrl.equals(this.primaryUrl)) {
            if (this.failoverUrl != null) {
               newUrl = failoverUrl; // switch to failover URL if present
            }
         } else if (currentUrl.equals(failoverUrl)) {
            newUrl = primaryUrl;  // switch to primary URL
         }
         if (newUrl != null) {
            log.trace("switching from {} to {}", oldUrl, newUrl);
            init(newUrl);
         }
      } catch (Exception e) {
         log.debug("error while switching to {}, re-initializing with {}", new Object [] {newUrl, oldUrl, e});
         // Falls back to the previous URL. If that init also fails, the exception leaves failOver.
         init(oldUrl); // Something unexpected happened. Go back to original URL.
      }
   }

   public IRestConnection getConnection() {
		if (connection == null) {
			throw new IllegalStateException("remote connection has been closed!");
		}
		return connection;
	}
	
	/**
	 * Shuts down every pooled connection and clears the connection, so later getConnection calls
	 * throw IllegalStateException.
	 */
	public void close() {
		connManager.shutdown();
		connection = null;
	}

   public String toString() {
      return "BetterRemote ["
            + "remoteSystemName=" + remoteSystemName
            + ", currentUrl=" + currentUrl
            + (this.primaryUrl != null ? (", primaryUrl=" + primaryUrl) : "")
            + (this.failoverUrl != null ? (", failoverUrl=" + failoverUrl) : "")
            +  "]";
   }
   
}
