package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talnolio.liverebel.common.socket.AddressPair;
import com.talnolio.liverebel.common.socket.AddressPairCache;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the socket hand-over rests on, without a daemon.
 */
public class SocketsTest {

  @BeforeClass
  public static void underDaemon() {
    System.setProperty(AgentInfo.DAEMON_URL, "http://127.0.0.1:1/");
    AgentPlugin.addAddresses("7001, 127.0.0.1:7002");
  }

  @Test
  public void registeredAddressesBindOnTheAgentAndReportTheSource() throws Exception {
    Object socket = new Object();
    InetSocketAddress source = new InetSocketAddress("127.0.0.2", 7001);
    InetSocketAddress bound = (InetSocketAddress) SocketInterceptor.transformServerSocketBindAddress(socket, source, 50);
    assertEquals(AgentInfo.getAgentAddress(), bound.getAddress());
    assertNotEquals(7001, bound.getPort());
    assertEquals(7001, SocketInterceptor.onGetLocalPort(socket, bound.getPort()));
    assertEquals(source, SocketInterceptor.onGetLocalAddress(socket, bound));
    SocketInterceptor.onClose(socket);
    assertNull(SocketRegistry.getSocketInfo(socket));
  }

  @Test
  public void aSocketBoundLocallyDropsTheOtherBindingsOfItsAddress() {
    InetSocketAddress source = new InetSocketAddress(7001);
    Object[] sockets = new Object[10];
    for (int i = 0; i < sockets.length; i++) {
      sockets[i] = new Object();
      SocketRegistry.putSocketInfo(sockets[i], new SocketBinding(source, source, 50, "http"));
    }
    SocketRegistry.rebindAddress(source, sockets[5]);
    for (int i = 0; i < sockets.length; i++) {
      assertEquals(i == 5, SocketRegistry.getSocketInfo(sockets[i]) != null);
    }
    SocketRegistry.removeSocketInfo(sockets[5]);
  }

  @Test
  public void otherAddressesBindAsAsked() throws Exception {
    InetSocketAddress otherHost = new InetSocketAddress("127.0.0.2", 7002);
    InetSocketAddress anyPort = new InetSocketAddress("127.0.0.1", 0);
    assertSame(otherHost, SocketInterceptor.transformServerSocketBindAddress(new Object(), otherHost, 50));
    assertSame(anyPort, SocketInterceptor.transformServerSocketBindAddress(new Object(), anyPort, 50));
    assertTrue(SocketAddressFilter.containsAddress(new InetSocketAddress("127.0.0.1", 7002)));
    assertFalse(SocketAddressFilter.containsAddress(new InetSocketAddress("127.0.0.1", 7003)));
  }

  @Test
  public void acceptedSocketReportsWhatTheDaemonSaw() throws Exception {
    InetSocketAddress local = new InetSocketAddress("127.0.0.1", 7001);
    InetSocketAddress client = new InetSocketAddress("10.0.0.1", 40000);
    try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Socket daemonSide = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        Socket accepted = server.accept()) {
      // the daemon's report may come before the agent accepts, or after
      new PrivateAgentImpl().acceptedSocket((InetSocketAddress) daemonSide.getLocalSocketAddress(), local, client);
      AddressPair pair = SocketRegistry.getSocketDetails(accepted);
      assertEquals(local, pair.getLocalAddress());
      assertEquals(client, SocketHooks.onGetRemoteSocketAddress(accepted, accepted.getRemoteSocketAddress()));
      assertEquals(7001, SocketHooks.onGetLocalPort(accepted, accepted.getLocalPort()));

      final AddressPairCache cache = new AddressPairCache();
      final InetSocketAddress key = (InetSocketAddress) daemonSide.getLocalSocketAddress();
      new Thread() {
        public void run() {
          try {
            Thread.sleep(200);
          } catch (InterruptedException e) {
          }
          cache.registerAddresses(key, local, client);
        }
      }.start();
      assertEquals(client, cache.attachSocket(accepted).getRemoteAddress());
    }
  }

  @Test
  public void aReportServesOneAcceptedSocket() throws Exception {
    final InetSocketAddress local = new InetSocketAddress("127.0.0.1", 7001);
    final InetSocketAddress next = new InetSocketAddress("10.0.0.2", 40001);
    try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Socket daemonSide = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        Socket accepted = server.accept()) {
      final AddressPairCache cache = new AddressPairCache();
      final InetSocketAddress key = (InetSocketAddress) daemonSide.getLocalSocketAddress();
      cache.registerAddresses(key, local, new InetSocketAddress("10.0.0.1", 40000));
      cache.attachSocket(accepted);
      // a later connection from the same daemon port waits for its own report
      new Thread() {
        public void run() {
          try {
            Thread.sleep(200);
          } catch (InterruptedException e) {
          }
          cache.registerAddresses(key, local, next);
        }
      }.start();
      assertEquals(next, cache.attachSocket(accepted).getRemoteAddress());
    }
  }
}
