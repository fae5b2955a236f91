package com.talnolio.liverebel.daemon.impl.protocol.http;

import com.talnolio.liverebel.daemon.impl.util.CopyingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.impl.io.AbstractSessionInputBuffer;
import org.apache.http.io.EofSensor;
import org.apache.http.params.HttpParams;

/**
 * NB. Modified to allow adding CopyingInputStream on top of socket!
 */
public class LrSocketInputBuffer extends AbstractSessionInputBuffer implements EofSensor {
  /**
   * Null when the buffer is built on a plain stream; read timeouts can only be set when a socket
   * is present.
   */
  private final Socket socket;
  private boolean eof = false;

  public LrSocketInputBuffer(final InputStream is, int buffersize, final HttpParams params) throws IOException {
    this(is, buffersize, params, null);
  }

  /**
   * @param is
   * @param buffersize
   * @param params
   * @param copyTo stream that receives a copy of everything read, or null for none
   * @throws IOException
   */
  public LrSocketInputBuffer(final InputStream is, int buffersize, final HttpParams params, OutputStream copyTo) throws IOException {
    // Without a socket, isDataAvailable falls back to a blocking read.
    socket = null;
    if(copyTo == null)
      init(is, buffersize, params);
    else
      init(new CopyingInputStream(is, copyTo), buffersize, params);
  }

  /**
   * @param socket
   * @param buffersize
   * @param params
   * @param copyTo stream that receives a copy of everything read
   * @throws IOException
   */
  public LrSocketInputBuffer(final Socket socket, int buffersize, final HttpParams params, OutputStream copyTo) throws IOException {
    super();
    if (socket == null)
      throw new IllegalArgumentException("Socket may not be null");
    this.socket = socket;
    // A negative size means "use the socket's receive buffer size", and any result below 1024 is
    // raised to 1024. For example, -1 with a 512-byte receive buffer gives 1024.
    buffersize = checkBufferSize(socket, buffersize);
    init(new CopyingInputStream(socket.getInputStream(), copyTo), buffersize, params);
  }

  public static int checkBufferSize(final Socket socket, int buffersize) throws SocketException {
    if(buffersize < 0)
      buffersize = socket.getReceiveBufferSize();
    if(buffersize < 1024)
      buffersize = 1024;
    return buffersize;
  }

  /**
   * Logic is copied from base class: we want to remember EOF and not depend on -1 return from read
   */
  protected int fillBuffer() throws IOException {
    int i = super.fillBuffer();
    // eof reflects only the latest fill, so it is cleared again as soon as a later fill returns
    // data.
    eof = i == -1;
    return i;
  }

  /**
   * isDataAvailable() from base class does not set timeout on the socket in which case it simply ignores
   * timeout parameter. So implement this method manually
   */
  public boolean isDataAvailable(final int timeout) throws IOException {
    boolean result = hasBufferedData();
    if(!result) {
      if(socket != null) {
        // The previous timeout is restored in finally, so this probe does not change how later
        // reads block.
        int oldtimeout = socket.getSoTimeout();
        try {
          socket.setSoTimeout(timeout);
          fillBuffer();
          result = hasBufferedData();
        }
        catch(SocketTimeoutException e) {
          // this is okay, just ignore it
        }
        finally {
          socket.setSoTimeout(oldtimeout);
        }
      } else {
        // With no socket this call blocks until data arrives or the stream ends, whatever timeout
        // was passed.
        fillBuffer();
        result = hasBufferedData();
      }
    }
    return result;
  }

  /**
   * Interface method, implemented so that *we know* whether there's no more data in this stream
   */
  public boolean isEof() {
    return eof;
  }
}
