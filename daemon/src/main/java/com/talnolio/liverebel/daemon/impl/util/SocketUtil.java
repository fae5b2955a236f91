/*
 * Helpers for socket diagnostics: one logs a socket's bound, connected, shutdown and closed flags
 * at trace level, and the other classifies a SocketException as a closed or reset connection by
 * its message text.
 */
package com.talnolio.liverebel.daemon.impl.util;

import java.net.Socket;
import java.net.SocketException;

import org.slf4j.Logger;

public class SocketUtil {
  public static final int DEFAULT_BUFFER_SIZE = 4096;

  public static void debug(Logger log, String name, Socket socket) {
    if (socket == null) {
      log.trace("{} socket is null", name);
    } else {
      log.trace("{} socket {}: isBound={}, isConnected={}, isInputShutdown={}, isOutputShutdown={}, isClosed={}",
          new Object[] {
            name,
            socket,
            Boolean.valueOf(socket.isBound()),
            Boolean.valueOf(socket.isConnected()),
            Boolean.valueOf(socket.isInputShutdown()),
            Boolean.valueOf(socket.isOutputShutdown()),
            Boolean.valueOf(socket.isClosed()),
          });
    }
  }

  /**
   * Compares the exact message text, so it matches only these three strings, and any other
   * wording, or a null message, gives false.
   */
  public static boolean isSocketClosedError(SocketException e) {
    if ("Connection reset".equals(e.getMessage()))
      return true;
    else if ("Socket closed".equals(e.getMessage()))
      return true;
    else if ("Socket is closed".equals(e.getMessage()))
      return true;
    return false;
  }
}
