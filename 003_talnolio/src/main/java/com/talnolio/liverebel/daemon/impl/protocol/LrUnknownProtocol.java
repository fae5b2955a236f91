package com.talnolio.liverebel.daemon.impl.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.http.ProtocolException;

/**
 * A no-op protocol without sessions. Parse methods always return null and send methods do nothing,
 * so callers must handle null results.
 */
public class LrUnknownProtocol extends LrAbstractProtocol {

  /**
   * A shared instance, although the public constructor still allows others.
   */
  public static final LrUnknownProtocol INSTANCE = new LrUnknownProtocol();
  
  public LrUnknownProtocol() {
    super("unknown", false);
  }
  
  /**
   * These extra methods are not part of LrProtocol and always return null.
   */
  public String extractSessionIdFromRequest(Socket s, OutputStream os) throws IOException {
    return null;
  }

  public String extractSessionIdFromResponse(InputStream os) throws IOException {
    return null;
  }


  public void sendResponse(LrProtocolResponse response, Socket socket) {
    // nothing
  }

  public void sendRequest(LrProtocolRequest request, Socket socket) {
    // nothing
  }
  
  public LrProtocolResponse parseResponse(LrProtocolRequest request, Socket s) throws IOException {
    return null;
  }

  



  /**
   * This overload without a status is not in LrProtocol and does nothing.
   */
  public void sendErrorResponse(Socket socket) {
    
  }

  public void sendErrorResponse(LrProtocolRequest request, Socket socket, int status) throws IOException {
    // unimplemented
  }

  public LrProtocolRequest parseRequest(Socket s, ByteArrayOutputStream os) throws IOException, ProtocolException {
    return null;
  }
  
}
