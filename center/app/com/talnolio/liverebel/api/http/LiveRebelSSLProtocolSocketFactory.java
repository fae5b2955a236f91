package com.talnolio.liverebel.api.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTPS sockets to another Command Center, whose certificate LiveRebelX509TrustManager checks.
 */
public class LiveRebelSSLProtocolSocketFactory implements SchemeLayeredSocketFactory {

  private SSLSocketFactory factory;

  private synchronized SSLSocketFactory getFactory() throws IOException {
    if (factory == null) {
      try {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new LiveRebelX509TrustManager((KeyStore) null) }, null);
        factory = context.getSocketFactory();
      } catch (Exception e) {
        throw new IOException("Could not set up TLS: " + e.getMessage(), e);
      }
    }
    return factory;
  }

  public Socket createSocket(HttpParams params) throws IOException {
    return getFactory().createSocket();
  }

  public Socket connectSocket(Socket sock, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpParams params)
      throws IOException, ConnectTimeoutException {
    Socket socket = sock != null ? sock : createSocket(params);
    if (localAddress != null) {
      socket.bind(localAddress);
    }
    socket.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
    socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
    return socket;
  }

  public boolean isSecure(Socket sock) {
    return true;
  }

  public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
    return getFactory().createSocket(socket, target, port, true);
  }
}
