/*
 * JSON payload for the activateServerSocket call. One constructor builds it from a socket ID and
 * URI on the sending side, and the other rebuilds it from a parsed JSONObject on the receiving
 * side. writeJSONString emits the same two keys that this second constructor reads. equals and
 * hashCode cover both fields, so a bean can be compared with one rebuilt from its JSON.
 */
package com.talnolio.liverebel.common.daemon.priv.remote;

import com.talnolio.liverebel.common.remote.base.AbstractJsonBean;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.json.simple.JSONObject;

public class ActivateServerSocketBean extends AbstractJsonBean implements RemotePrivateDaemonConstants {

  private final String socketId;
  private final URI connectionUri;

  public ActivateServerSocketBean(String socketId, URI connectionUri) {
    this.socketId = socketId;
    this.connectionUri = connectionUri;
  }

  public ActivateServerSocketBean(JSONObject o) throws UnknownHostException, URISyntaxException {
    this.socketId = (String) o.get(PARAM_SOCKET_ID);
    // The URL travels as a string and is parsed here, so a malformed value throws
    // URISyntaxException, and a missing key hands null to the URI constructor, which fails.
    this.connectionUri = new URI((String) o.get(PARAM_CONNECTION_URL));
  }

  @Override
  public void writeJSONString(Writer out) throws IOException {
    // The object is written by hand as two pairs, e.g. {"socketId":"s1","connectionUrl":...};
    // JSONObject.toString escapes each key and value.
    out.write("{");
    out.write(JSONObject.toString(PARAM_SOCKET_ID, socketId));
    out.write(",");
    out.write(JSONObject.toString(PARAM_CONNECTION_URL, connectionUri.toString()));
    out.write("}");
  }

  public String getSocketId() {
    return socketId;
  }

  public URI getConnectionUri() {
    return connectionUri;
  }

  @Override
  public int hashCode() {
    // Null fields contribute 0, which matches equals treating two null fields as equal.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((socketId == null) ? 0 : socketId.hashCode());
    result = prime * result + ((connectionUri == null) ? 0 : connectionUri.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ActivateServerSocketBean other = (ActivateServerSocketBean) obj;
    if (socketId == null) {
      if (other.socketId != null)
        return false;
    } else if (!socketId.equals(other.socketId))
      return false;
    if (connectionUri == null) {
      if (other.connectionUri != null)
        return false;
    } else if (!connectionUri.equals(other.connectionUri))
      return false;
    return true;
  }

}
