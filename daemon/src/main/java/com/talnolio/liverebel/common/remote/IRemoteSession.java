/*
 * Session contract: identity, connection state, initialization, failover URL control and access to
 * the REST connection.
 */
package com.talnolio.liverebel.common.remote;

import java.net.URI;

public interface IRemoteSession {
   String getId();
   boolean isDisconnected();
   boolean isInitialized();
   boolean initialize();
   void invalidate();
	IRestConnection getConnection();
	void failOver();
	URI getFailoverUrl();
	void setFailoverUrl(URI failoverUrl);
}
