/*
 * Reads and writes HTTP/1.x messages over sockets with HttpCore parsers and writers, and adds the
 * session ID and keep-alive state the caller needs. parseRequest reads a client request;
 * parseResponse reads the server reply and uses that request to decide whether a body follows. The
 * send methods write messages back out, and both response paths share writeResponseToSocket. Each
 * call builds its own socket buffer, so an instance shares only its params, factories and ordered
 * session extractors. The entity serializer and deserializer are static and shared by every
 * instance.
 */
package com.talnolio.liverebel.daemon.impl.protocol;

import com.talnolio.liverebel.daemon.impl.protocol.http.LrHttpSessionIdExtractor;
import com.talnolio.liverebel.daemon.impl.protocol.http.LrHttpSessionIdExtractorFromCookie;
import com.talnolio.liverebel.daemon.impl.protocol.http.LrHttpSessionIdExtractorFromUri;
import com.talnolio.liverebel.daemon.impl.protocol.http.LrSocketInputBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.impl.DefaultHttpRequestFactory;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.entity.EntityDeserializer;
import org.apache.http.impl.entity.EntitySerializer;
import org.apache.http.impl.entity.LaxContentLengthStrategy;
import org.apache.http.impl.entity.StrictContentLengthStrategy;
import org.apache.http.impl.io.HttpRequestParser;
import org.apache.http.impl.io.HttpRequestWriter;
import org.apache.http.impl.io.HttpResponseParser;
import org.apache.http.impl.io.HttpResponseWriter;
import org.apache.http.impl.io.SocketInputBuffer;
import org.apache.http.impl.io.SocketOutputBuffer;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.io.SessionOutputBuffer;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicLineFormatter;
import org.apache.http.message.BasicLineParser;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

@SuppressWarnings("deprecation")
public class LrHttpProtocol extends LrAbstractProtocol {

  public static final String HEADER_CONNECTION = "Connection";
  
  /**
   * Value of a Connection header that turns keep-alive on for a message whose version is below
   * HTTP/1.1.
   */
  private static final String CONNECTION_KEEP_ALIVE = "Keep-Alive";
  
  public static final String CONNECTION_CLOSE = "close";
  
  /**
   * Size of each socket buffer; every parse and send call allocates its own buffer of this size.
   */
  private static final int DEFAULT_BUFFER_SIZE = 8192;
  
  public static final String DEFAULT_COOKIE_NAME = "JSESSIONID";
  public static final String DEFAULT_URI_NAME = "jsessionid";
  
  /**
   * Session ID extractors in priority order; an empty array leaves every parsed session ID null.
   */
  private final LrHttpSessionIdExtractor[] extractors;
  
  /**
   * Default parameters shared by every buffer, parser and writer this instance creates.
   */
  private final HttpParams params = new BasicHttpParams();
  
  private final DefaultHttpRequestFactory requestFactory = new DefaultHttpRequestFactory();
  
  private final DefaultHttpResponseFactory responseFactory = new DefaultHttpResponseFactory();
  
  /**
   * Version threshold: messages at HTTP/1.1 or above start as keep-alive and older ones start as
   * not, before Connection headers are applied.
   */
  private final static ProtocolVersion HTTP_1_1 = new ProtocolVersion("HTTP", 1, 1);
  
  /**
   * Outgoing bodies are framed with the strict strategy, while parsing uses the lax strategy
   * below; both objects are static, so all instances share them.
   */
  private static EntitySerializer entitySerializer = new EntitySerializer(new StrictContentLengthStrategy());

  private static EntityDeserializer entityDeserializer = new EntityDeserializer(new LaxContentLengthStrategy());
  
  public LrHttpProtocol() {
    this(DEFAULT_COOKIE_NAME, DEFAULT_URI_NAME);
  }
  
  /**
   * Builds the default extractor order: the cookie is checked before the URI parameter, so a
   * request carrying both gets the cookie's session ID.
   */
  public LrHttpProtocol(String sessionCookieName, String uriParameterName) {
    this(
        new LrHttpSessionIdExtractor[] { new LrHttpSessionIdExtractorFromCookie(sessionCookieName), new LrHttpSessionIdExtractorFromUri(addSemicolonAndEquals(uriParameterName)) }
    );
  }
  /**
   * Wraps the parameter name in URI path-parameter syntax, e.g. "jsessionid" becomes
   * ";jsessionid=", which is the form the URI extractor is given.
   */
  public static String addSemicolonAndEquals(String uriParameterName) {
    return new StringBuffer().append(";").append(uriParameterName).append("=").toString();
  }
  

  /**
   * Specify extractors for HTTP sessions. The order is important.
   * @param extractors Extractors - the first extractor which finds the session ID will be used.
   */
  public LrHttpProtocol(LrHttpSessionIdExtractor[] extractors) {
    super("http", true);
    // The array is kept by reference, so changing its elements later changes this instance's
    // extraction order.
    this.extractors = extractors;
  }
  
  /**
   * Parse a client request from the socket and extract its HTTP session ID and keep-alive state.
   * 
   * @param s client socket
   * @param os buffer receiving the raw bytes read from the socket
   * @return parsed request (its session ID is null if the request does not have any, or it cannot be extracted)
   * 
   * @throws IOException if thrown by input stream
   * @throws ProtocolException if the request cannot be parsed
   */
  public LrProtocolRequest parseRequest(Socket s, ByteArrayOutputStream os) throws IOException, ProtocolException {

    // Reads through LrSocketInputBuffer, which is also handed the caller's stream; parseResponse
    // uses a plain SocketInputBuffer instead.
    SessionInputBuffer buffer = new LrSocketInputBuffer(s, DEFAULT_BUFFER_SIZE, params, os);
    HttpRequestParser parser = new HttpRequestParser(buffer, BasicLineParser.DEFAULT, requestFactory, params);

    try {
      // Reads the request line and headers; a malformed head raises ProtocolException.
      HttpRequest req = (HttpRequest) parser.parse();
      
      
      // Only requests the factory built as entity-enclosing get a body; the entity comes from the
      // same buffer, after the head, with its length chosen by the lax strategy from
      // Transfer-Encoding or Content-Length.
      if (req instanceof HttpEntityEnclosingRequest) {
        
        HttpEntity entity = entityDeserializer.deserialize(buffer, req);
        ((HttpEntityEnclosingRequest)req).setEntity(entity);
        
      }
      
      RequestLine rl = req.getRequestLine();
      
      
      
      
      // An HTTP/1.1 request starts as keep-alive, while an HTTP/1.0 one starts as not.
      boolean isKeepAlive = rl.getProtocolVersion().greaterEquals(HTTP_1_1);
      // The first extractor that finds a session ID wins.
      String sessionId = null;
      for (int i=0; i<extractors.length; i++) {
        LrHttpSessionIdExtractor extractor = extractors[i];
        
        sessionId = extractor.extract(req);
        if (sessionId != null) break;
      }      
      
      
      // Connection headers can flip the default: an HTTP/1.0 request with "Connection: Keep-Alive"
      // ends as keep-alive, and an HTTP/1.1 one with "Connection: close" ends as not. Headers are
      // applied in order, so a later opposite header flips it back.
      Header[] headers = req.getAllHeaders();
      for (int i=0; i<headers.length; i++) {
        Header header = headers[i];
        if (header.getName().equals(HEADER_CONNECTION)) {
          
          if (isKeepAlive == false && CONNECTION_KEEP_ALIVE.equals(header.getValue())) {
            isKeepAlive = true;
          } else if (isKeepAlive == true && CONNECTION_CLOSE.equals(header.getValue())) {
            isKeepAlive = false;
          }
          
        }
        
      }
      
      
      // The method label is mapped to an LrHttpMethod, and a label outside the known set maps to
      // CUSTOM.
      return new LrProtocolRequest(req, sessionId, isKeepAlive, LrHttpMethod.valueOf(rl.getMethod()), s);
      
    } catch (ProtocolException e) {
      // ProtocolException is itself an HttpException, so this catch must come first to let it
      // escape as the declared checked exception.
      throw e;
    } catch (HttpException e) {
      // Any other HttpException, such as a method the request factory does not support, is wrapped
      // unchecked.
      throw new RuntimeException("error while parsing HTTP request", e);
    }
    
  }  

  /**
   * Parse a server response from the socket and extract its HTTP session ID and keep-alive state.
   * 
   * @param request the request this response answers
   * @param s server socket
   * @return parsed response (its session ID is null if the response does not have any, or it cannot be extracted)
   * @throws IOException if thrown by input stream
   */
  public LrProtocolResponse parseResponse(LrProtocolRequest request, Socket s) throws IOException {
    // A plain SocketInputBuffer is used, so unlike parseRequest no copy of the bytes goes to a
    // caller's stream.
    SessionInputBuffer buffer = new SocketInputBuffer(s, DEFAULT_BUFFER_SIZE, params);
    
    HttpResponseParser parser = new HttpResponseParser(buffer, BasicLineParser.DEFAULT, responseFactory, params);
    
    try {
      HttpResponse res = (HttpResponse) parser.parse();
      // The request decides whether a body is read: a response to HEAD gets no entity even when it
      // carries Content-Length.
      if (canResponseHaveBody(request.getHttpMessage(), res)) {
        HttpEntity entity = entityDeserializer.deserialize(buffer, res);
        res.setEntity(entity);
      }
      
      
      // Keep-alive is worked out as in parseRequest: the version sets the default, then Connection
      // headers may flip it.
      boolean isKeepAlive = res.getStatusLine().getProtocolVersion().greaterEquals(HTTP_1_1);
      
      
      String sessionId = null;
      for (int i=0; i<extractors.length; i++) {
        LrHttpSessionIdExtractor extractor = extractors[i];
        
        sessionId = extractor.extract(res);
        if (sessionId != null) break;
      }
      
      Header[] headers = res.getAllHeaders();
      for (int i=0; i<headers.length; i++) {
        Header header = headers[i];
        if (header.getName().equals(HEADER_CONNECTION)) {
          
          if (isKeepAlive == false && CONNECTION_KEEP_ALIVE.equals(header.getValue())) {
            isKeepAlive = true;
          } else if (isKeepAlive == true && CONNECTION_CLOSE.equals(header.getValue())) {
            isKeepAlive = false;
          }
          
        }
        
      }
      // The response keeps a reference to the request it answers.
      return new LrProtocolResponse(res, sessionId, request, isKeepAlive);
    } catch (HttpException e) {
      throw new RuntimeException("error while parsing HTTP request", e);
    }
  }
  
  public void sendResponse(LrProtocolResponse response, Socket socket) throws IOException {
    // Forwards the parsed response unchanged, including its entity if one was attached.
    writeResponseToSocket(response.getHttpMessage(), socket);
  }

  public void sendRequest(LrProtocolRequest request, Socket socket) throws IOException {
    // Each send makes its own output buffer; flushing after the head puts the request line and
    // headers on the socket before any body is written.
    SessionOutputBuffer buffer = new SocketOutputBuffer(socket, DEFAULT_BUFFER_SIZE, params);
    
    HttpRequestWriter writer = new HttpRequestWriter(buffer, BasicLineFormatter.DEFAULT, params);

    try {
      writer.write(request.getHttpMessage());
      buffer.flush();
      // Only entity-enclosing requests get a body; the strict strategy picks chunked or
      // Content-Length framing from the headers and throws ProtocolException, wrapped unchecked
      // below, if they are invalid.
      if (request.getHttpMessage() instanceof HttpEntityEnclosingRequest) {
        HttpEntityEnclosingRequest req = (HttpEntityEnclosingRequest)request.getHttpMessage();
        entitySerializer.serialize(buffer, req, req.getEntity());
        buffer.flush();
      }
      
    } catch (HttpException e) {
      throw new RuntimeException("error while sending HTTP request", e);
    }    
    
    
    
  }  
  
  public void sendErrorResponse(LrProtocolRequest request, Socket socket, int status) throws IOException {
    // Builds a bare response with the request's protocol version, the status and its standard
    // reason phrase, with no headers or body; e.g. 502 on an HTTP/1.0 request writes "HTTP/1.0 502
    // Bad Gateway".
    writeResponseToSocket(new BasicHttpResponse(request.getHttpMessage().getProtocolVersion(), status, HttpStatus.getStatusText(status) ), socket);
  }

  /**
   * Writes the head, flushes it, then serializes the entity only when one is set.
   */
  private void writeResponseToSocket(HttpResponse response, Socket socket) throws IOException {
    SessionOutputBuffer buffer = new SocketOutputBuffer(socket, DEFAULT_BUFFER_SIZE, params);
    
    HttpResponseWriter writer = new HttpResponseWriter(buffer, BasicLineFormatter.DEFAULT, params);
    try {
      writer.write(response);
      buffer.flush();
      if (response.getEntity() != null) {
        entitySerializer.serialize(buffer, response, response.getEntity());
        buffer.flush();
      }
      
    } catch (HttpException e) {
      throw new RuntimeException("error while sending HTTP response", e);
    }
    
  }  
  
  
  
  
  
  
  
  
  
  
  
  /**
   * Responses to HEAD requests, 1xx, 204, 205 and 304 responses carry no body.
   */
  protected boolean canResponseHaveBody(
          final HttpRequest request, final HttpResponse response) {

      // HEAD is checked first because its response has no body whatever the status; the method
      // name is compared ignoring case.
      if ("HEAD".equalsIgnoreCase(request.getRequestLine().getMethod())) {
          return false;
      }
      
      // Worked cases: 100 gives false because it is below 200, 200 and 404 give true, and 204, 205
      // and 304 give false.
      int status = response.getStatusLine().getStatusCode();
      return status >= HttpStatus.SC_OK
          && status != HttpStatus.SC_NO_CONTENT
          && status != HttpStatus.SC_NOT_MODIFIED
          && status != HttpStatus.SC_RESET_CONTENT;
  }  
  
  
  
  
}
