/*
 * Manages one client session with a remote command center, built on a BetterRemote connection.
 * start creates the pushing component and launches daemon polling and pushing threads. It also
 * registers a shutdown hook that closes the session on exit. initialize posts init parameters and
 * moves a volatile state through connecting to connected or back to disconnected, notifying
 * pushing at each step. initialize, invalidate and failOver are synchronized, so a failover never
 * overlaps an init.
 */
package com.talnolio.liverebel.common.remote;

import com.talnolio.liverebel.common.remote.commands.Worker;

import java.net.URI;
import java.util.Map;

import org.apache.commons.httpclient.HttpStatus;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseRemoteSession implements IRemoteSession {

   protected static final Logger log = LoggerFactory.getLogger(BaseRemoteSession.class);

	/**
	 * Given to BetterRemote, which applies it as both the socket read timeout and the wait for a
	 * pooled connection.
	 */
	private static final int SOCKET_TIMEOUT = 90000;
	private static final int SHUTDOWN_CLOSE_TIMEOUT = 5000;

	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

   private final String id; // The remote end will identify us with this id. Used for reconnection instead of session cookie.
   private final BetterRemote remote;
   private RemotePushing pushing;
   /**
    * Volatile so that isDisconnected and isInitialized can read it without the lock that
    * initialize and invalidate hold.
    */
   private volatile int state = STATE_DISCONNECTED;

	public BaseRemoteSession(String id, BetterRemote remote) {
		this.id = id;
      this.remote = remote;
	}
	
   public static BetterRemote newRemote() {
      return newRemote("remote polling/pushing", true);
   }

	public static BetterRemote newRemote(String name) {
	   return newRemote(name, true);
	}

   /**
    * Builds a connection that starts at the command center's default address and can switch to its
    * failover address.
    */
   public static BetterRemote newRemote(String name, boolean retryOnNetworkFailure) {
		return new BetterRemote(
		      name,
		      RemoteUtil.getCommandCenterDefaultAddress(),
		      RemoteUtil.getCommandCenterFailoverAddress(),
		      SOCKET_TIMEOUT,
		      retryOnNetworkFailure);
	}

	public URI getFailoverUrl() {
	   return this.remote.getFailoverUrl();
	}
	
	public void setFailoverUrl(URI failoverUrl) {
	   this.remote.setFailoverUrl(failoverUrl);
	}

	/**
	 * Must run before initialize, because beforeInit and the other state hooks call into the
	 * pushing object created here.
	 */
	public void start() {
		pushing = createRemotePushing();

		final RemotePolling polling = new RemotePolling(this, createWorker());
		Thread pollingThread = new Thread(polling, "RemotePolling");
		pollingThread.setDaemon(true); // don't block app shutdown
		pollingThread.start();

		registerShutdownHook(polling);

		Thread pushingThread = new Thread(pushing, "RemotePushing");
		pushingThread.setDaemon(true); // don't block app shutdown
		pushingThread.start();
	}

	private void registerShutdownHook(final RemotePolling polling) {
		try {
			// addShutdownHook throws IllegalStateException once the JVM is already shutting down;
			// the catch below lets start proceed in that case.
			Runtime.getRuntime().addShutdownHook(new Thread("remote session shutdown hook") {
				public void run() {
					try {
						// Closing runs in its own daemon thread so that the join below caps the
						// wait at five seconds, even if the close request hangs.
						Thread t = new Thread("remote connection shutdown") {
							public void run() {
								log.debug("Closing remote connection...");
								polling.stop();
								BaseRemoteSession.this.invalidate();
								try {
									remote.getConnection().get("/commandcenter/close?id=" + BaseRemoteSession.this.getId());
								} catch (ConnectException e) { // ignore shutdown exception
                        } catch (Throwable t) {
									log.error("Failed to close:", t);
								}
								remote.close();
								log.debug("Remote connection closed");
							}
						};
						t.setDaemon(true);
						t.start();
						t.join(SHUTDOWN_CLOSE_TIMEOUT);
					} catch (Throwable t) {
						log.error("Failed to close remote connection:", t);
					}
				}
			});
      } catch (IllegalStateException e) { // ignore shutdown exception
		}
	}

	protected abstract Worker createWorker();

	protected abstract RemotePushing createRemotePushing();

	protected abstract String getInitUri();
	protected abstract Map getInitParams();

	public IRestConnection getConnection() {
		return remote.getConnection();
	}

   public String getId() {
		return id;
	}

	public boolean isDisconnected() {
      return this.state == STATE_DISCONNECTED;
	}
	
	public boolean isInitialized() {
		return this.state == STATE_CONNECTED;
	}

   protected void beforeInit() {
      this.state = STATE_CONNECTING;
      pushing.beforeInit();
   }

	protected void onInitSuccess() {
	   this.state = STATE_CONNECTED;
	   pushing.onInitSuccess();
	   log.debug("Remote connection initialized successfully");
	}

	protected void onInitFailure() {
	   this.state = STATE_DISCONNECTED;
	   pushing.onInitFailure();
	}

	// this method will be called from the context of the synchronized BaseRemoteSession.invalidate() method
	protected void onDisconnect() {
	   this.state = STATE_DISCONNECTED;
      pushing.onDisconnect();
	}

	/**
	 * Returns false without contacting the server when already connected. Otherwise it returns
	 * true only after the server replies exactly "OK". Any other reply or error runs onInitFailure
	 * through the finally block and then propagates the exception.
	 */
	public synchronized boolean initialize() {
		if (isInitialized()) {
			return false;
		}
		beforeInit();
		boolean ok = false;
		try {
			String uri = getInitUri();
			Map params = getInitParams();
			// The subclass must return a mutable map, since the session id is added to it here.
			params.put("id", id);
			log.debug("Initializing remote connection with params " + params + "...");
			String json = JSONValue.toJSONString(params);
			String result = remote.getConnection().post(uri, json);
			if (!"OK".equals(result)) {
        throw new RemoteError(remote.getConnection().getFullUrl(uri), HttpStatus.SC_OK, result);
			}
			onInitSuccess();
			ok = true;
		} finally {
			if (!ok) {
				onInitFailure();
			}
		}
		return true;
	}

	public synchronized void invalidate() {
		onDisconnect();
	}
	
	/**
	 * Switches between primary and failover agent URL (if present).
	 */
	public synchronized void failOver() {
	   invalidate();
	   remote.failOver();
	}

   public RemotePushing getRemotePushing() {
      return pushing;
   }
}
