/*
 * Collects bytes written to stderr into lines and sends each finished line to a logger chosen from
 * its text. PlayServer installs it as System.err, so messages from the web server, SLF4J and oval
 * go to named loggers at debug or info level. Every other line is logged as an error under StdErr.
 */
package com.talnolio.liverebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardError extends OutputStream {

  private static final Logger defaultLogger = LoggerFactory.getLogger("StdErr");

  private static final Logger webSrvLogger = LoggerFactory.getLogger("WebSrv");
  private static final Logger slf4jLogger = LoggerFactory.getLogger("SLF4J");
  private static final Logger ovalLogger = LoggerFactory.getLogger("net.sf.oval");


  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  @Override
  public void write(int b) throws IOException {
    // The newline itself is not included in the line. Bytes after the last newline stay buffered
    // until the next one arrives, and decoding happens once per whole line, so multi-byte UTF-8
    // characters are never split.
    if (b == '\n') {
      write(new String(out.toByteArray(), "UTF-8"));
      out.reset();
    } else {
      out.write(b);
    }
  }

  /**
   * The first matching rule wins: web server idle and byte-count lines and SLF4J notices go to
   * debug, the two oval messages go to info, and anything else is logged as an error under StdErr.
   */
  private void write(String line) {
    if (line.startsWith("IDLE SCEP@") || line.startsWith("bytesConsumed")) { 
      webSrvLogger.debug(line);
    } else if (line.startsWith("SLF4J: ")) {
      slf4jLogger.debug(line);
    } else if (line.contains(" net.sf.oval.internal.Log info")) {
      ovalLogger.info(line);
    } else if (line.contains("INFO: gnu.trove collection classes are available.")) {
      ovalLogger.info(line);
    } else {
      defaultLogger.error(line);
    }
  }
}
