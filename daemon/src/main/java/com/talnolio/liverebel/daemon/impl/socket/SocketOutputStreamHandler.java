/*
 * Pumps one direction of a pass-through connection on its own daemon thread. When the copy ends,
 * whether by end of stream or by an IOException, it closes both the server connection and the
 * accepted socket.
 */
package com.talnolio.liverebel.daemon.impl.socket;

import com.talnolio.liverebel.daemon.impl.connection.LrServerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Copies data from the input stream to the output stream in its own thread and closes the connection and the
 * parent socket when done.
 * 
 */
public class SocketOutputStreamHandler extends Thread {
  private final Logger log;

  private final InputStream in;
  private final OutputStream out;
  private final LrAcceptedSocket parent;
  private final LrServerConnection connection;

  /**
   * The thread name and the logger name both carry nameSuffix, so that each direction of a
   * connection can be told apart.
   */
  public SocketOutputStreamHandler(LrServerConnection connection, LrAcceptedSocket parent, String nameSuffix, InputStream in, OutputStream out) {
    super("pass-through" + nameSuffix);
    setDaemon(true);
    this.parent = parent;
    this.connection = connection;

    this.log = LoggerFactory.getLogger(getClass().getName() + nameSuffix);
    this.in = in;
    this.out = out;
  }

  public void run() {
    long startTime = System.currentTimeMillis();

    try {
      // IOUtils.copy returns -1 when more than Integer.MAX_VALUE bytes are copied, so the logged
      // count can read -1.
      int numberOfBytes = IOUtils.copy(in, out);
      if (log.isTraceEnabled()) {
        log.trace("No more data to write, exited while loop, copied " + numberOfBytes + " bytes in " + 
            (System.currentTimeMillis() - startTime) + "ms");
      }
    } catch (IOException e) {
      log.trace("Connection closed: {}", e.getMessage());
    } finally {
      // The finally block runs on every exit, including unchecked exceptions, so both ends are
      // always closed.
      connection.close();
      parent.close();
    }
  }

}
