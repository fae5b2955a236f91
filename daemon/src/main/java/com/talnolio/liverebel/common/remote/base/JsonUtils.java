/*
 * Reads and writes socket addresses as JSON objects with "host", "ip" and "port" fields. The parse
 * methods take those fields from a json-simple JSONObject and delegate to
 * InetSocketAddressUtil.convert. The write methods emit the same fields by hand onto a Writer.
 * Flags let a call prefix a field name and append a trailing comma, so it can sit inside a larger
 * object.
 */
package com.talnolio.liverebel.common.remote.base;

import com.talnolio.liverebel.util.net.InetSocketAddressUtil;
import com.talnolio.liverebel.util.net.IpAddressConverter;

import java.io.IOException;
import java.io.Writer;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.simple.JSONObject;

public class JsonUtils {
  public static final String FIELD_DELIM = ",";
  public static final String ARRAY_ELEM_DELIM = ",";
  
  static final String PARAM_HOST_NAME = "host";
  static final String PARAM_PORT = "port";
  static final String PARAM_IP = "ip";
  
  public static InetSocketAddress parseInetSocketAddress(JSONObject o) {
    String hostName = (String)o.get(PARAM_HOST_NAME);
    String ip = (String)o.get(PARAM_IP);
    // A missing port gives NullPointerException, and a non-numeric one gives ClassCastException.
    int port = ((Number)o.get(PARAM_PORT)).intValue();
    return InetSocketAddressUtil.convert(hostName, ip, port);
  }

  public static InetAddress parseInetAddress(JSONObject o) {
    String hostName = (String)o.get(PARAM_HOST_NAME);
    String ip = (String)o.get(PARAM_IP);
    return InetSocketAddressUtil.convert(hostName, ip);
  }

  public static void writeJSONObject(Writer out, InetSocketAddress addr) throws IOException {
    writeJSONObject(out, null, addr, false);
  }
  public static void writeJSONObject(Writer out, String fieldName, InetSocketAddress addr, boolean addFieldDelimInTheEnd) throws IOException {
    if (fieldName != null) {
      writeJSONFieldNameWithDelim(out, fieldName);
    }
    out.write("{");
    writeJSONFields(out, addr, false);
    out.write("}");
    if (addFieldDelimInTheEnd) {
      out.write(FIELD_DELIM);
    }
  }

  public static void writeJSONFieldNameWithDelim(Writer out, String fieldName) throws IOException {
    out.write("\""+fieldName+"\":");
  }
  
  public static void writeJSONFields(Writer out, InetSocketAddress addr, boolean addFieldDelimInTheEnd) throws IOException {

    InetAddress iaddr = addr.getAddress();
    
    String hostname = InetSocketAddressUtil.extractHostName(iaddr); 
    // The host name is written only when it differs from the textual IP, so an address known only
    // by IP has no "host" field.
    if (hostname != null && !hostname.equals(iaddr.getHostAddress())) {
      out.write(JSONObject.toString(PARAM_HOST_NAME, hostname));
      out.write(FIELD_DELIM);
    }
    
    if (iaddr != null) {
      String ip = IpAddressConverter.convertIpAddressToString(iaddr.getAddress());
      // add IPv6 address scope (if any)
      if (iaddr instanceof Inet6Address) {
        Inet6Address i6addr = (Inet6Address)iaddr;
        String scopeId = InetSocketAddressUtil.extractScopeIdFromIPv6Address(i6addr.getHostAddress());
        if (scopeId != null) {
          // The IPv6 scope id is appended after "%", so a scoped address keeps its zone when read
          // back.
          ip += "%"+scopeId;
        }
      }
      
      out.write(JSONObject.toString(PARAM_IP, ip));
      out.write(FIELD_DELIM);
    }

    // The port is always written last, with no comma of its own, so the object stays valid JSON
    // when addFieldDelimInTheEnd is false.
    out.write(JSONObject.toString(PARAM_PORT, new Integer(addr.getPort())));

    if (addFieldDelimInTheEnd) {
      out.write(FIELD_DELIM);
    }
  }
}
