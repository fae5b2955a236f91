/*
 * Connection holder that can hand out the REST connection, switch address and release resources.
 */
package com.talnolio.liverebel.common.remote;

public interface IRemote {
	IRestConnection getConnection();
	void failOver();
	void close();
}
