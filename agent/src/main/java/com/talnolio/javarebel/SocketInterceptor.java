/*
 * Redirects selected server-socket binds to a fresh port on the agent's address, while the
 * application still sees the address it originally requested. Binding runs through SocketBinding
 * state shared in SocketRegistry: transformServerSocketBindAddress picks the real bind address and
 * records a binding, doBeforeBind opens a socket on the requested address in the daemon through
 * RemoteSocketClient, and doAfterBind marks the local bind and registers the redirect target. Each
 * step is skipped once the binding's stage has passed it. Local address and port getters then
 * report the requested address, accepted sockets and channels get address pairs attached, and
 * close drops the binding and the remote socket.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SocketChannel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import com.talnolio.liverebel.common.socket.AddressPair;

public class SocketInterceptor {

  private static final Logger log = LoggerFactory.getInstance();

  /**
   * Per-thread nesting depth, separate from the one in SocketHooks, so a SocketHooks call made
   * while an interceptor call is running is not treated as nested.
   */
  private static final ThreadLocal reentryDepth = new ThreadLocal();

  public static SocketAddress transformServerSocketBindAddress(Object serverSocket, SocketAddress addr, int backlog) throws Exception {
    try {
      if (enterGuard()) return addr;
      return bindServerSocket(serverSocket, addr, backlog);
    } finally {
      exitGuard();
    }
  }

  private static SocketAddress bindServerSocket(Object serverSocket, SocketAddress addr, int backlog) throws Exception {
    log.trace("ServerSocket transform: " + addr);
    InetSocketAddress sourceAddress = (InetSocketAddress)addr;
    try {
      // A port of 0, which asks the system to choose, or an address not registered in
      // SocketAddressFilter is bound as requested and no binding is recorded.
      if (sourceAddress.getPort() == 0 || !SocketAddressFilter.containsAddress(sourceAddress)) {
        return addr;
      }
      String protocol = "http";
      SocketBinding socketInfo = SocketRegistry.getSocketInfo(serverSocket);
      if (socketInfo == null) { // look for an existing binding with the same source address
        socketInfo = SocketRegistry.findBindingByAddress(sourceAddress);
      }
      // An existing binding, for this socket or for another with the same requested address,
      // supplies its server address. A rebind therefore lands on the same redirected port instead
      // of a new one.
      InetSocketAddress finalAddress = null;
      if (socketInfo != null) {
        finalAddress = socketInfo.getServerAddress();
      }
      if (finalAddress == null) {
        // Example: a request for port 8080 listed in the filter becomes the agent address with a
        // port the system just handed out, say 53211. The binding stores 8080 as the source and
        // 53211 as the server address.
        finalAddress = new InetSocketAddress(AgentInfo.getAgentAddress(), findFreePort());
        log.log("ServerSocket new address: " + sourceAddress + " -> " + finalAddress);
        socketInfo = new SocketBinding(sourceAddress, finalAddress, backlog, protocol);
        SocketRegistry.putSocketInfo(serverSocket, socketInfo);
      } else {
        log.log("ServerSocket rebind, while old binding is still active " + finalAddress);
      }
      return finalAddress;
    } catch (Exception e) {
      SocketRegistry.removeSocketInfo(serverSocket);
      log.error(e);
      throw e;
    }
  }
  
  /**
   * Logs a bind failure, drops the socket's binding and returns the same exception. Unlike the
   * other entry points, it uses no reentry guard.
   */
  public static Exception doCatchException(Object serverSocket, SocketAddress addr, int backlog, Exception exception) throws Exception {
    log.trace("exception thrown while binding");
    log.errorTrace(exception);
    log.trace("cleaning internal mappings");
    SocketRegistry.removeSocketInfo(serverSocket);
    return exception;
  }

  public static void doBeforeBind(Object socket, InetAddress bindpoint, int port) throws Exception {
    try {
      if (enterGuard()) return;
      bindRemoteSocket(socket, bindpoint, port);
    } finally {
      exitGuard();
    }
  }

  private static void bindRemoteSocket(Object socket, InetAddress bindpoint, int port) throws Exception {
    log.log("binding: addr=" + bindpoint + ", port=" + port);
    SocketBinding socketInfo = SocketRegistry.getSocketInfo(socket);
    if (socketInfo == null) return;
    // Sockets without a binding, or whose binding is already locally bound, are left alone.
    if (socketInfo.getStage() < SocketBinding.STAGE_LOCALLY_BOUND) {
      InetSocketAddress serverAddress = socketInfo.getServerAddress();
      InetSocketAddress sourceAddress = socketInfo.getSourceAddress();
      try {
        // if source and target are not the same, bind remotely in the daemon
        if (!sourceAddress.equals(serverAddress)) {
          log.log("ServerSocket remote bind " + sourceAddress + " -> " + serverAddress);
          String socketId = RemoteSocketClient.openRemoteSocket(sourceAddress, socketInfo.getProtocol(), socketInfo.getBacklog());
          // The socketId is what afterLocalBind later needs to register the redirect target. When
          // it is null, the method returns with no id stored, so registration is skipped and no
          // exception is raised.
          if (socketId != null) {
            socketInfo.setSocketId(socketId);
            log.trace("ServerSocket remote bind successful: " + serverAddress);
            return;
          } else {
            log.log("got null socketId, shutdown in progress?");
          }
        } else {
          log.log("source and target addresses are the same, not binding socket in daemon");
          return;
        }
      } catch (Exception e) {
        // A failure to open the remote socket drops the binding before rethrowing.
        log.log("got exception(" + e + "), cleaning internal mappings");
        SocketRegistry.removeSocketInfo(socket);
        throw e;
      }
    }
  }
  
  public static void doAfterBind(Object serverSocket) throws Exception {
    try {
      if (enterGuard()) return;
      afterLocalBind(serverSocket);
    } finally {
      exitGuard();
    }
  }

  private static void afterLocalBind(Object socket) throws Exception {
    log.log("ServerSocket after local bind " + socket);
    SocketBinding socketInfo = SocketRegistry.getSocketInfo(socket);
    if (socketInfo == null) return;
    socketInfo.markLocallyBound();
    // Once this socket is locally bound, every other binding with the same requested address is
    // removed, which leaves this socket as the only owner of that address in the registry.
    SocketRegistry.rebindAddress(socketInfo.getSourceAddress(), socket);
    if (socketInfo.getStage() < SocketBinding.STAGE_REGISTERED) {
      InetSocketAddress serverAddress = socketInfo.getServerAddress();
      try {
        log.trace("ServerSocket after bind " + serverAddress);
        String socketId = socketInfo.getSocketId();
        // Without a socketId from bindRemoteSocket (no remote open, a null id, or a source equal
        // to the server address), nothing is registered and the stage stays below
        // STAGE_REGISTERED.
        if (socketId == null) return;
        // markRegistered runs only after bindSocket returns, so a failed registration is not
        // recorded as done.
        RemoteSocketClient.bindSocket(socketId, toSocketUri(serverAddress));
        socketInfo.markRegistered();
      } catch (Exception e) {
        SocketRegistry.removeSocketInfo(socket);
        log.error(e);
        throw e;
      }
    }
  }

  public static int onGetLocalPort(Object socket, int port) {
    try {
      if (enterGuard()) return port;
      return resolveLocalPort(socket, port);
    } finally {
      exitGuard();
    }
  }

  private static int resolveLocalPort(Object socket, int port) {
    // -1, which ServerSocket.getLocalPort uses for an unbound socket, is passed through. For a
    // tracked socket the requested port is returned instead of the real one, e.g. 8080 rather than
    // the redirected 53211.
    if (port == -1) return port;
    SocketBinding socketInfo = SocketRegistry.getSocketInfo(socket);
    if (socketInfo == null) return port;
    InetSocketAddress sourceAddress = socketInfo.getSourceAddress();
    if (sourceAddress == null) {
      log.log("could not find source address, not returning the original source port");
      return port;
    }
    return sourceAddress.getPort();
  }

  public static InetAddress onGetLocalInetAddress(Object socket, InetAddress addr) {
    try {
      if (enterGuard()) return addr;
      return resolveLocalInetAddress(socket, addr);      
    } finally {
      exitGuard();
    }
  }

  private static InetAddress resolveLocalInetAddress(Object socket, InetAddress addr) {
    // A null address passes through; otherwise a tracked socket reports the requested host address
    // rather than the agent address it is really bound to.
    if (addr == null) return addr;
    SocketBinding socketInfo = SocketRegistry.getSocketInfo(socket);
    if (socketInfo == null) return addr;
    InetSocketAddress sourceAddress = socketInfo.getSourceAddress();
    if (sourceAddress == null) {
      log.log("could not find source address, not returning the original source host/ip");
      return addr;
    }
    return sourceAddress.getAddress();
  }

  public static SocketAddress onGetLocalAddress(Object socket, SocketAddress addr) {
    try {
      if (enterGuard()) return addr;
      return resolveLocalAddress(socket, addr);
    } finally {
      exitGuard();
    }
  }

  private static SocketAddress resolveLocalAddress(Object socket, SocketAddress addr) {
    if (addr == null) return addr;
    SocketBinding socketInfo = SocketRegistry.getSocketInfo(socket);
    if (socketInfo == null) return addr;
    InetSocketAddress sourceAddress = socketInfo.getSourceAddress();
    if (sourceAddress == null) {
      log.log("could not find source address, not returning the original source host/ip");
      return addr;
    }
    return sourceAddress;
  }

  public static Socket onAcceptSocket(Object serverSocket, Socket socket) throws Exception {
    try {
      if (enterGuard()) return socket;
      return registerAcceptedSocket(serverSocket, socket);
    } finally {
      exitGuard();
    }
  }

  private static Socket registerAcceptedSocket(Object serverSocket, Socket socket) throws Exception {
    SocketBinding socketInfo = SocketRegistry.getSocketInfo(serverSocket);
    log.trace("ServerSocket acceptSocket " + serverSocket + ", acceptedSocket=" + socket + ", socketInfo=" + socketInfo);
    if (socketInfo == null) return socket;
    // This is reached only for accepted sockets of tracked server sockets. The address-pair cache
    // is asked to attach the accepted socket, the resulting pair is only logged, and the socket
    // itself is returned unchanged.
    AddressPair socketDetails = SocketRegistry.getSocketDetails(socket);
    log.trace("ServerSocket acceptSocket registered " + serverSocket + ", " +
      "acceptedSocket=" + socket + ", socketInfo=" + socketInfo + ", " +
      "acceptedSocketInfo=" + socketDetails);
    return socket;
  }

  public static SocketChannel onAcceptChannel(Object serverSocketChannel, SocketChannel socketChannel) throws Exception {
    try {
      if (enterGuard()) return socketChannel;
      return registerAcceptedChannel(serverSocketChannel, socketChannel);
    } finally {
      exitGuard();
    }
  }

  private static SocketChannel registerAcceptedChannel(Object serverSocketChannel, SocketChannel socketChannel) throws Exception {
    SocketBinding socketInfo = SocketRegistry.getSocketInfo(serverSocketChannel);
    log.trace("ServerSocket acceptChannel " + serverSocketChannel + ", acceptedSocket=" + socketChannel + ", socketInfo=" + socketInfo);
    if (socketInfo == null) return socketChannel;
    AddressPair socketDetails = SocketRegistry.getChannelDetails(socketChannel);
    log.trace("ServerSocket acceptChannel registered " + serverSocketChannel + ", " +
      "acceptedSocket=" + socketChannel + ", socketInfo=" + socketInfo + ", " +
      "acceptedSocketInfo=" + socketDetails);
    return socketChannel;
  }

  public static void onClose(Object serverSocket) throws Exception {
    try {
      if (enterGuard()) return;
      closeServerSocket(serverSocket);
    } finally {
      exitGuard();
    }
  }

  private static void closeServerSocket(Object serverSocket) throws Exception {
    log.log("ServerSocket close " + serverSocket);
    SocketBinding socketInfo = SocketRegistry.getSocketInfo(serverSocket);
    if (socketInfo == null) return;
    InetSocketAddress serverAddress = socketInfo.getServerAddress();
    log.trace("ServerSocket close " + serverAddress);
    String socketId = socketInfo.getSocketId();
    // The binding is removed before the remote close, and any Throwable from closing the remote
    // socket is only logged, so this method never propagates a daemon failure.
    SocketRegistry.removeSocketInfo(serverSocket);
    try {
      if (socketId != null) RemoteSocketClient.closeSocket(socketId);
    } catch (Throwable t) {
      log.errorTrace(t);
    }
  }

  private static URI toSocketUri(InetSocketAddress address) {
    try {
      return new URI("socket", null, address.getHostName(), address.getPort(), null, null, null);
    } catch (URISyntaxException e) {
      throw new RuntimeException("should never happen", e);
    }
  }

  private static int findFreePort() throws IOException {
    ServerSocket socket = null;
    try {
      // Port 0 asks the system for any free port. The probe socket is closed in finally, so only
      // its port number is kept.
      socket = new ServerSocket(0);
      return socket.getLocalPort();
    } finally {
      if (socket != null) socket.close();
    }
  }

  // returns true when already inside an intercepted call on this thread
  private static boolean enterGuard() {
    boolean reentry = true;
    Integer level = (Integer)reentryDepth.get();
    if (level == null) {
      reentry = false;
      level = new Integer(1);
    } else {
      level = new Integer(level.intValue() + 1);
    }
    reentryDepth.set(level);
    return reentry;
  }

  private static void exitGuard() {
    Integer level = (Integer)reentryDepth.get();
    if (level != null) {
      level = new Integer(level.intValue() - 1);
      if (level.intValue() == 0) {
        reentryDepth.set(null);
      } else {
        reentryDepth.set(level);
      }
    }
  }

}
