/*
 * Wires one process output stream to its consumers: a raw OutputStream, line handlers, both, or
 * neither. Build the helper from an OutputHandler or from its parts, then call start with the
 * stream to read. start launches up to two daemon threads and returns at once. When both consumers
 * exist, an OutputStreamHandler copies the bytes through a tee into the target stream and a pipe,
 * and a LineHandlerStreamHandler reads lines from the other end of the pipe.
 */
package com.talnolio.liverebel.daemon.impl.process.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.apache.commons.io.output.TeeOutputStream;

/**
 * The output helper object.
 * 
 * 
 */
public class OutputHelper {
  private final String name;
  private final OutputStream outputStream;
  private final MultiLineHandler lineHandler;

  public OutputHelper(final OutputHandler handler, final boolean err) {
    // err picks the name "StdErr" or "StdOut", which prefixes the thread names, e.g.
    // "StdErrLineHandler".
    this(err ? "StdErr" : "StdOut", handler.getOutputStream(), new MultiLineHandler(handler.getLineHandlers()));
  }

  public OutputHelper(final String name, final OutputStream outputStream, final MultiLineHandler lineHandler) {
    this.name = name;
    this.outputStream = outputStream;
    this.lineHandler = lineHandler;
  }

  public MultiLineHandler getLineHandler() {
    return this.lineHandler;
  }

  /**
   * Start handlers.
   */
  public void start(final InputStream in) throws IOException {
    // When neither consumer is set nothing is started, and the input is left unread.
    if (this.outputStream == null) {
      if (this.lineHandler.isEmpty()) {
        return;
      }

      // Line only
      new LineHandlerStreamHandler(this.name + "LineHandler", in, this.lineHandler).start();
    } else if (this.lineHandler.isEmpty()) {
      // StreamHandler only
      new OutputStreamHandler(this.name + "StreamHandler", in, this.outputStream).start();
    } else {
      // The pipe is connected before either thread starts. Only the stream thread writes to
      // pipedOut, and only the line thread reads from pipedIn.
      final PipedInputStream pipedIn = new PipedInputStream();
      final PipedOutputStream pipedOut = new PipedOutputStream(pipedIn);

      // Both
      final OutputStream out = new TeeOutputStream(this.outputStream, pipedOut);
      // The write end of the pipe is closed once the input ends, so the line reader sees end of stream.
      final InputStream source = new FilterInputStream(in) {
        @Override
        public int read() throws IOException {
          return closeAtEnd(super.read());
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
          return closeAtEnd(super.read(b, off, len));
        }

        // A read result below zero means end of input. Closing pipedOut at that point makes
        // readLine in the line thread return null instead of waiting for more data.
        private int closeAtEnd(final int n) throws IOException {
          if (n < 0) {
            pipedOut.close();
          }
          return n;
        }
      };
      // The tee writes each byte to the target stream and then to the pipe. If the line thread
      // falls behind and the pipe buffer fills, the copy waits, which also holds back the target
      // stream.
      new OutputStreamHandler(this.name + "StreamHandler", source, out).start();
      new LineHandlerStreamHandler(this.name + "LineHandler", pipedIn, this.lineHandler).start();
    }
  }
}
