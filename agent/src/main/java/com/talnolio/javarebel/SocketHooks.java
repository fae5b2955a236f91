/*
 * Receives calls injected into socket classes, logs each event at trace level, and either passes
 * the value through or substitutes addresses tracked in SocketRegistry. Every public hook has the
 * same shape: enterGuard, delegate to a private tracer, then exitGuard in finally. Address getters
 * look up the registry's address pair for the socket and, when one exists, report its local or
 * remote side in place of the real value. Close removes that pair, so later getters fall back to
 * the real values. The bind and connect hooks only log and return the address unchanged.
 */
package com.talnolio.javarebel;

import java.net.InetAddress;
import java.net.SocketAddress;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import com.talnolio.liverebel.common.socket.AddressPair;

/**
 * Hooks called from instrumented socket classes to trace connections and
 * report tracked local and remote addresses.
 */
public class SocketHooks {

  private static final Logger log = LoggerFactory.getInstance();

  /**
   * Per-thread nesting depth of hook calls, an Integer, or null when no hook is active on the
   * thread. It is shared by every hook in this class but not with SocketInterceptor, which keeps
   * its own counter.
   */
  private static final ThreadLocal reentryDepth = new ThreadLocal();


  /**
   * Hooked in method:  <code>void bind(SocketAddress)<code>
   * Changing arguments:  <code>[1] = method(this, [1]);<code>
   */
  public static SocketAddress transformSocketBindAddress(Object socket, SocketAddress addr) {
    try {
      // A nested hook on this thread returns the value untouched. The finally block still runs
      // exitGuard, which is needed because enterGuard incremented the depth even in that case.
      if (enterGuard()) return addr;
      return traceBind(socket, addr);
    } finally {
      exitGuard();
    }
  }

  private static SocketAddress traceBind(Object socket, SocketAddress addr) {
    log.trace("Socket bind " + addr);
    return addr;
  }

  /**
   * Hooked in method:  <code>void connect(SocketAddress, int)<code>
   * Changing arguments:  <code>[1] = method(this, [1]);<code>
   */
  public static SocketAddress transformSocketConnectAddress(Object socket, SocketAddress addr) {
    try {
      if (enterGuard()) return addr;
      return traceConnect(socket, addr);
    } finally {
      exitGuard();
    }
  }

  private static SocketAddress traceConnect(Object socket, SocketAddress addr) {
    log.trace("Socket connect " + addr);
    return addr;
  }

  /**
   * Hooks in method:  <code>public void close()<code>
   */
  public static void onClose(Object socket) {
    try {
      if (enterGuard()) return;
      traceClose(socket);
    } finally {
      exitGuard();
    }
  }

  private static void traceClose(Object socket) {
    // lookupClosedDetails removes the pair as well as returning it, so after close the getter
    // hooks below find nothing and report the socket's real addresses.
    AddressPair socketInfo = SocketRegistry.lookupClosedDetails(socket);
    log.trace("Socket close " + socket + ", socketInfo=" + socketInfo);
  }

  /**
   * Hooks in method:  <code>public InetAddress getLocalAddress()<code>
   */
  public static InetAddress onGetLocalAddress(Object socket, InetAddress addr) {
    try {
      if (enterGuard()) return addr;
      return traceLocalAddress(socket, addr);
    } finally {
      exitGuard();
    }
  }

  private static InetAddress traceLocalAddress(Object socket, InetAddress addr) {
    AddressPair socketInfo = SocketRegistry.lookupSocketDetails(socket);
    log.trace("Socket getLocalAddress " + socket + ", addr=" + addr + ", socketInfo=" + socketInfo);
    // With no tracked pair the real address is kept; with one, only the InetAddress part of the
    // stored local side is returned, dropping its port.
    if (socketInfo != null) {
      return socketInfo.getLocalAddress().getAddress();
    }
    return addr;
  }
  
  /**
   * Hooks in method:  <code>public int getLocalPort()<code>
   */
  public static int onGetLocalPort(Object socket, int port) {
    try {
      if (enterGuard()) return port;
      return traceLocalPort(socket, port);
    } finally {
      exitGuard();
    }
  }

  private static int traceLocalPort(Object socket, int port) {
    AddressPair socketInfo = SocketRegistry.lookupSocketDetails(socket);
    log.trace("Socket getLocalPort " + socket + ", port=" + port + ", socketInfo=" + socketInfo);
    if (socketInfo != null) {
      return socketInfo.getLocalAddress().getPort();
    }
    return port;
  }

  /**
   * Hooks in method:  <code>public SocketAddress getLocalSocketAddress()<code>
   */
  public static SocketAddress onGetLocalSocketAddress(Object socket, SocketAddress addr) {
    try {
      if (enterGuard()) return addr;
      return traceLocalSocketAddress(socket, addr);
    } finally {
      exitGuard();
    }
  }

  private static SocketAddress traceLocalSocketAddress(Object socket, SocketAddress addr) {
    AddressPair socketInfo = SocketRegistry.lookupSocketDetails(socket);
    log.trace("Socket getLocalSocketAddress " + socket + ", addr=" + addr + ", socketInfo=" + socketInfo);
    if (socketInfo != null) {
      return socketInfo.getLocalAddress();
    }
    return addr;
  }

  /**
   * Hooks in method:  <code>public InetAddress getInetAddress()<code>
   */
  public static InetAddress onGetRemoteAddress(Object socket, InetAddress addr) {
    try {
      if (enterGuard()) return addr;
      return traceRemoteAddress(socket, addr);
    } finally {
      exitGuard();
    }
  }

  private static InetAddress traceRemoteAddress(Object socket, InetAddress addr) {
    AddressPair socketInfo = SocketRegistry.lookupSocketDetails(socket);
    log.trace("Socket getRemoteAddress " + socket + ", addr=" + addr + ", socketInfo=" + socketInfo);
    if (socketInfo != null) {
      // getInetAddress reports the remote side, so the pair's remote address is used here, not the
      // local one.
      return socketInfo.getRemoteAddress().getAddress();
    }
    return addr;
  }

  /**
   * Hooks in method:  <code>public int getPort()<code>
   */
  public static int onGetRemotePort(Object socket, int port) {
    try {
      if (enterGuard()) return port;
      return traceRemotePort(socket, port);
    } finally {
      exitGuard();
    }
  }

  private static int traceRemotePort(Object socket, int port) {
    AddressPair socketInfo = SocketRegistry.lookupSocketDetails(socket);
    log.trace("Socket getRemotePort " + socket + ", port=" + port + ", socketInfo=" + socketInfo);
    if (socketInfo != null) {
      return socketInfo.getRemoteAddress().getPort();
    }
    return port;
  }
  
  /**
   * Hooks in method:  <code>public SocketAddress getRemoteSocketAddress()<code>
   */
  public static SocketAddress onGetRemoteSocketAddress(Object socket, SocketAddress addr) {
    try {
      if (enterGuard()) return addr;
      return traceRemoteSocketAddress(socket, addr);
    } finally {
      exitGuard();
    }
  }

  private static SocketAddress traceRemoteSocketAddress(Object socket, SocketAddress addr) {
    AddressPair socketInfo = SocketRegistry.lookupSocketDetails(socket);
    log.trace("Socket getRemoteSocketAddress " + socket + ", addr=" + addr + ", socketInfo=" + socketInfo);
    if (socketInfo != null) {
      return socketInfo.getRemoteAddress();
    }
    return addr;
  }


  // returns true when already inside a hook on this thread
  private static boolean enterGuard() {
    // Starts as reentry and is cleared only when no depth is stored. Example: the outer hook moves
    // the depth from null to 1 and gets false; a hook reached inside it moves 1 to 2 and gets
    // true.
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
      // Dropping to zero stores null rather than 0, so the thread looks exactly like one that
      // never entered, which is what enterGuard tests for. A missing depth is ignored, so an
      // unbalanced exit leaves the state unchanged.
      if (level.intValue() == 0) {
        reentryDepth.set(null);
      } else {
        reentryDepth.set(level);
      }
    }
  }
  
}
