/*
 * JSON payload for the bindServerSocket call, carrying the bind address, accept backlog and
 * protocol. The client builds it from those values and sends the output of writeJSONString. The
 * receiver rebuilds it from the parsed JSONObject. JsonUtils reads and writes the address fields,
 * while backlog and protocol go by their own keys. equals and hashCode cover all three fields.
 */
package com.talnolio.liverebel.common.daemon.priv.remote;

import com.talnolio.liverebel.common.remote.base.AbstractJsonBean;
import com.talnolio.liverebel.common.remote.base.JsonUtils;

import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.json.simple.JSONObject;

public class BindServerSocketBean extends AbstractJsonBean implements RemotePrivateDaemonConstants {

  private final InetSocketAddress bindAddr;
  private final int backlog;
  private final String protocol;

  public BindServerSocketBean(InetSocketAddress bindAddr, int backlog, String protocol) {
    this.bindAddr = bindAddr;
    this.backlog = backlog;
    this.protocol = protocol;
  }

  public BindServerSocketBean(JSONObject o) throws UnknownHostException, URISyntaxException {
    // The address is read by JsonUtils from the same top-level object that holds backlog and
    // protocol, not from a nested value.
    this.bindAddr = JsonUtils.parseInetSocketAddress(o);
    // JSON numbers arrive as a Number, since json-simple parses integers as Long, so intValue
    // narrows it; a parsed Long 50 becomes the int 50. A missing backlog key throws
    // NullPointerException here.
    this.backlog = ((Number) o.get(PARAM_BACKLOG)).intValue();
    this.protocol = (String) o.get(PARAM_PROTOCOL);
  }

  @Override
  public void writeJSONString(Writer out) throws IOException {
    out.write("{");
    // Keep this call, its true flag and this order together, because the next line writes the
    // backlog without a leading comma of its own.
    JsonUtils.writeJSONFields(out, bindAddr, true);
    // The int is boxed so that JSONObject.toString receives an Object value.
    out.write(JSONObject.toString(PARAM_BACKLOG, new Integer(backlog)));
    out.write(",");
    out.write(JSONObject.toString(PARAM_PROTOCOL, protocol));
    out.write("}");
  }

  public InetSocketAddress getBindAddr() {
    return bindAddr;
  }

  public int getBacklog() {
    return backlog;
  }
  
  public String getProtocol() {
    return protocol;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // backlog is a primitive and enters the hash directly; only the two reference fields need null
    // checks.
    result = prime * result + backlog;
    result = prime * result + ((bindAddr == null) ? 0 : bindAddr.hashCode());
    result = prime * result + ((protocol == null) ? 0 : protocol.hashCode());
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
    BindServerSocketBean other = (BindServerSocketBean) obj;
    if (backlog != other.backlog)
      return false;
    if (bindAddr == null) {
      if (other.bindAddr != null)
        return false;
    } else if (!bindAddr.equals(other.bindAddr))
      return false;
    if (protocol == null) {
      if (other.protocol != null)
        return false;
    } else if (!protocol.equals(other.protocol))
      return false;
    return true;
  }

}
