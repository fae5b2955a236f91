/*
 * Maps scheme names to shared protocol instances; only "http" is registered, so getProtocol
 * returns null for any other name.
 */
package com.talnolio.liverebel.daemon.impl.protocol;

import java.util.Map;

import org.apache.commons.collections.map.StaticBucketMap;

public class LrProtocolMapper {

  private Map protocolMap; 
  
  public LrProtocolMapper() {
    
    protocolMap = new StaticBucketMap(100);
    
    protocolMap.put("http", new LrHttpProtocol());
  }
  
  public LrProtocol getProtocol(String protocol) {
    
    return (LrProtocol) protocolMap.get(protocol);
    
  }
  
  
}
