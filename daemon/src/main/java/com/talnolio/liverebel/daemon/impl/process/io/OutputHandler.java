/*
 * Pairs a raw OutputStream with an array of LineHandlers to describe where one process stream
 * should go. Either part may be null, and OutputHelper reads both to choose how to pump the
 * stream.
 */
package com.talnolio.liverebel.daemon.impl.process.io;

import java.io.OutputStream;

public class OutputHandler {
  private final OutputStream outputStream;
  private final LineHandler[] lineHandlers;

  public OutputHandler(final OutputStream out) {
    this(out, (LineHandler[]) null);
  }

  public OutputHandler(final LineHandler handler) {
    this(null, handler);
  }

  public OutputHandler(final LineHandler[] handlers) {
    this(null, handlers);
  }

  public OutputHandler(final OutputStream out, final LineHandler handler) {
    // A single null handler becomes a null array rather than an array holding null, so
    // OutputHelper sees no line consumers.
    this(out, (handler == null ? null : new LineHandler[] { handler }));
  }

  public OutputHandler(final OutputStream out, final LineHandler[] handlers) {
    super();
    this.outputStream = out;
    // The array is stored as given, so later changes to it by the caller are visible here.
    this.lineHandlers = handlers;
  }

  public OutputStream getOutputStream() {
    return outputStream;
  }

  public LineHandler[] getLineHandlers() {
    return lineHandlers;
  }
}
