/*
 * Measures a file download: start records the time, and the static helpers log or echo a message
 * followed by elapsed time, current file size and average rate through the logger in
 * ApplicationCommands.
 */
package com.talnolio.javarebel;

import java.io.File;

class DownloadTracker {

  private final File file;

  private volatile long startTime;

  public DownloadTracker(File file) {
    this.file = file;
  }

  public void start() {
    startTime = System.currentTimeMillis();
  }

  private void logWithStats(String string) {
    ApplicationCommands.log.log(string + transferStats());
  }

  private void echoWithStats(String string, Throwable e) {
    // When the file is null or gone only the message is echoed, without stats or the exception
    // message.
    if (file != null && file.exists()) {
      ApplicationCommands.log.echo(string + transferStats() + "(" + e.getMessage() + ")");
    } else {
      ApplicationCommands.log.echo(string);
    }
  }

  private String transferStats() {
    long length = file.length();
    long time = System.currentTimeMillis() - startTime;
    long speed = 0;
    if (time != 0) {
      // The zero check avoids dividing by zero; bytes per millisecond equals kB per second with
      // 1000-byte kB, so 250000 bytes in 500 ms gives 250 kB at 500 kB/s.
      speed = length / time;
    }
    return " (took " + time + " ms to download " + length / 1000
        + " kB - " + speed + " kB/s)";
  }

  static void logTo(DownloadTracker downloadTracker, String message) {
    downloadTracker.logWithStats(message);
  }

  static void echoTo(DownloadTracker downloadTracker, String string,
      Throwable e) {
    downloadTracker.echoWithStats(string, e);
  }
}
