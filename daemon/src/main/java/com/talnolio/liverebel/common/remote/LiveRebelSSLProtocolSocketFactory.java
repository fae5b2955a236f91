package com.talnolio.liverebel.common.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * HTTPS sockets whose server certificates are checked by LiveRebelX509TrustManager over the
 * default trust store.
 */
public class LiveRebelSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

  private SSLContext sslContext;

  private synchronized SSLSocketFactory getSocketFactory() throws IOException {
    if (sslContext == null) {
      try {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new LiveRebelX509TrustManager(null) }, null);
        sslContext = context;
      } catch (Exception e) {
        throw (IOException) new IOException("Could not initialize SSL: " + e).initCause(e);
      }
    }
    return sslContext.getSocketFactory();
  }

  public Socket createSocket(String host, int port) throws IOException {
    return getSocketFactory().createSocket(host, port);
  }

  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
    return getSocketFactory().createSocket(host, port, localAddress, localPort);
  }

  /**
   * A connection timeout of 0 connects without a limit.
   */
  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
    int timeout = params.getConnectionTimeout();
    if (timeout == 0) {
      return createSocket(host, port, localAddress, localPort);
    }
    SocketFactory factory = getSocketFactory();
    Socket socket = factory.createSocket();
    try {
      socket.bind(new InetSocketAddress(localAddress, localPort));
      socket.connect(new InetSocketAddress(host, port), timeout);
    } catch (IOException e) {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
      throw e;
    }
    return socket;
  }

  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    return getSocketFactory().createSocket(socket, host, port, autoClose);
  }

  /**
   * All instances are alike, so that HttpClient can reuse pooled connections across them.
   */
  public boolean equals(Object obj) {
    return obj != null && obj.getClass() == getClass();
  }

  public int hashCode() {
    return getClass().hashCode();
  }
}
