package com.talnolio.liverebel.daemon.impl.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.http.ProtocolException;

/**
 * A no-op protocol without sessions. parseRequest throws ProtocolException, which sends the
 * connection into passthrough; the other methods do nothing or return null.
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

  /**
   * Throws at once, so the socket handler passes the connection through unchanged.
   */
  public LrProtocolRequest parseRequest(Socket s, ByteArrayOutputStream os) throws IOException, ProtocolException {
    throw new ProtocolException("unknown protocol");
  }
  
}
