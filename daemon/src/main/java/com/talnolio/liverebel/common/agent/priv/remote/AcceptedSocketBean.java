/*
 * Carries the daemon-side, local and remote addresses of an accepted socket for the
 * accepted-socket call, in both directions. One constructor takes the addresses directly for
 * sending; the other reads the same three keys from a parsed JSONObject. writeJSONString emits
 * those keys, so written output uses the key names the parsing constructor reads. Equality and
 * hashing both cover all three addresses.
 */
package com.talnolio.liverebel.common.agent.priv.remote;

import com.talnolio.liverebel.common.remote.base.AbstractJsonBean;
import com.talnolio.liverebel.common.remote.base.JsonUtils;

import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.json.simple.JSONObject;

public class AcceptedSocketBean extends AbstractJsonBean implements RemotePrivateAgentConstants {

	private final InetSocketAddress socketAddrOnDaemon;
	private final InetSocketAddress localAddr;
	private final InetSocketAddress remoteAddr;

	public AcceptedSocketBean(InetSocketAddress socketAddrOnDaemon,
                            InetSocketAddress localAddr,
                            InetSocketAddress remoteAddr) {
		this.socketAddrOnDaemon = socketAddrOnDaemon;
		this.localAddr = localAddr;
		this.remoteAddr = remoteAddr;
	}

	/**
	 * Each value is cast to JSONObject, so a key holding any other JSON type throws
	 * ClassCastException; parse failures from JsonUtils propagate as the declared exceptions.
	 */
	public AcceptedSocketBean(JSONObject o) throws UnknownHostException, URISyntaxException {
		socketAddrOnDaemon = JsonUtils.parseInetSocketAddress((JSONObject) o.get(PARAM_SOCKET_ADDR_ON_DAEMON));
		localAddr = JsonUtils.parseInetSocketAddress((JSONObject) o.get(PARAM_LOCAL_ADDR));
		remoteAddr = JsonUtils.parseInetSocketAddress((JSONObject) o.get(PARAM_REMOTE_ADDR));
	}
	
	/**
	 * The trailing boolean is true for every entry except the last one written; any added entry
	 * should keep that pattern.
	 */
	public void writeJSONString(Writer out) throws IOException {
		out.write("{");
		JsonUtils.writeJSONObject(out, PARAM_SOCKET_ADDR_ON_DAEMON, socketAddrOnDaemon, true);
		JsonUtils.writeJSONObject(out, PARAM_LOCAL_ADDR, localAddr, true);
		JsonUtils.writeJSONObject(out, PARAM_REMOTE_ADDR, remoteAddr, false);
		out.write("}");
	}

	public InetSocketAddress getSocketAddrOnDaemon() {
		return socketAddrOnDaemon;
	}

	public InetSocketAddress getLocalAddr() {
		return localAddr;
	}

	public InetSocketAddress getRemoteAddr() {
		return remoteAddr;
	}

	/**
	 * Combines the three addresses with multiplier 31, counting null as 0. For example, with all
	 * three null the result is 31*(31*(31*1+0)+0)+0 = 29791.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((localAddr == null) ? 0 : localAddr.hashCode());
		result = prime * result + ((remoteAddr == null) ? 0 : remoteAddr.hashCode());
		result = prime * result + ((socketAddrOnDaemon == null) ? 0 : socketAddrOnDaemon.hashCode());
		return result;
	}

	/**
	 * Two beans are equal only if they are the same class and each address is equal or both are
	 * null, using the same fields as hashCode.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AcceptedSocketBean other = (AcceptedSocketBean) obj;
		if (localAddr == null) {
			if (other.localAddr != null)
				return false;
		} else if (!localAddr.equals(other.localAddr))
			return false;
		if (remoteAddr == null) {
			if (other.remoteAddr != null)
				return false;
		} else if (!remoteAddr.equals(other.remoteAddr))
			return false;
		if (socketAddrOnDaemon == null) {
			if (other.socketAddrOnDaemon != null)
				return false;
		} else if (!socketAddrOnDaemon.equals(other.socketAddrOnDaemon))
			return false;
		return true;
	}

}
