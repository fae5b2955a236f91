package com.talnolio.liverebel.daemon.impl.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.http.ProtocolException;

/**
 * Each scheme has one implementation that parses messages from sockets and writes them back. The
 * shown implementations never close or open sockets, so the caller owns them. parseRequest reads
 * from the client socket and parseResponse from the server socket. LrUnknownProtocol's parseRequest
 * throws ProtocolException, and its parseResponse returns null.
 */
public interface LrProtocol {
  
  /**
   * Returns protocol scheme, e.g. http. 
   * @return protocol scheme.
   */
  String getScheme();


  /**
   * Returns true if the protocol supports sessions. Most protocols do apart from "unknown"
   * 
   * @return boolean indicating whether protocol has session concept.
   */  
  boolean supportsSessions();
  
  /**
   * Parse the request socket, extract appropriate information.
   *  
   * @param s client socket
   * @param outputBuffer buffer receiving the raw bytes read from the socket
   * 
   * @return parsed request
   * @throws IOException if thrown by input stream
   * @throws ProtocolException if the request cannot be parsed
   */
  LrProtocolRequest parseRequest(Socket s, ByteArrayOutputStream outputBuffer) throws IOException, ProtocolException;

  /**
   * Parse the a response socket with knowledge of request, extract appropriate information.
   * 
   * @param request the request this response answers
   * @param s server socket
   * @return LrProtocolResponse
   * @throws IOException 
   */
  LrProtocolResponse parseResponse(LrProtocolRequest request, Socket s) throws IOException;




  /**
   * Send protocol specific response to the client
   * 
   * @param response protocol specific response 
   * @param socket 
   * @throws IOException
   */
  void sendResponse(LrProtocolResponse response, Socket socket) throws IOException;
  
  /**
   * Send protocol specific request to the remote server
   * 
   * @param request protocol specific request
   * @param socket 
   * @throws IOException
   */
  void sendRequest(LrProtocolRequest request, Socket socket) throws IOException;
  

  /**
   * Send error response with given status code
   * 
   * @param request
   * @param socket
   * @param status
   * @throws IOException
   */
  void sendErrorResponse(LrProtocolRequest request, Socket socket, int status) throws IOException;


}
