/*
 * Sends quit, terminate and kill requests to a process by PID through external commands: kill with
 * QUIT, TERM or KILL signals off Windows, and taskkill or a bundled SendSignal.exe on Windows. The
 * platform choice is made once in the constructor and kept as command prefixes. Each request runs
 * its command, drains the output to a log and waits for it, failing on a non-zero exit.
 */
package com.talnolio.liverebel.daemon.impl.process;

import com.talnolio.liverebel.daemon.impl.process.io.LineHandlerStreamHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tries to send signals and kill processes.
 */
public class ProcessKiller {

  private static final Logger log = LoggerFactory.getLogger(ProcessKiller.class);

  /* First tries to put SendSignal.exe into working directory. */
  private static final String SEND_SIGNAL_EXE = "SendSignal.exe";

  private static final ProcessKiller INSTANCE = new ProcessKiller();
  public static ProcessKiller getInstance() {
    return INSTANCE;
  }

  private final boolean quitSupported;
  private final String quitPrefix;
  private final String termPrefix;
  private final String killPrefix;

  public ProcessKiller() {
    if (SystemUtils.IS_OS_WINDOWS) {
      // On Windows quit is offered only when the JVM architecture is not amd64, and then it relies
      // on SendSignal.exe.
      quitSupported = !"amd64".equals(SystemUtils.OS_ARCH);
      if (quitSupported) {
        File file = new File(SEND_SIGNAL_EXE);
        // Extracted from the classpath only if no file of that name exists in the working
        // directory, and marked for deletion when the JVM exits either way.
        if (!file.exists())
          storeSendSignal(file);
        file.deleteOnExit();
        // The path is passed apart from the PID, so a space in it does not split it.
        quitPrefix = file.getAbsolutePath();
      } else {
        log.debug("Quit is not supported on this OS.");
        quitPrefix = null;
      }
      // Prefixes end with a space so the PID can be appended directly, for example "kill -TERM
      // 1234".
      termPrefix = "taskkill /PID ";
      killPrefix = "taskkill /F /PID ";
    } else {
      quitSupported = true;
      quitPrefix = "kill -QUIT ";
      termPrefix = "kill -TERM ";
      killPrefix = "kill -KILL ";
    }
  }

  /**
   * Copy errors are only logged, and the constructor goes on with whatever file results.
   */
  private static void storeSendSignal(File file) {
    InputStream in = null;
    OutputStream out = null;
    try {
      in = ProcessKiller.class.getClassLoader().getResourceAsStream(SEND_SIGNAL_EXE);
      out = new FileOutputStream(file);
      IOUtils.copy(in, out);
    } catch (IOException e) {
      log.error("Could not write SendSignal.exe:", e);
    } finally {
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(out);
    }
  }

  public boolean isQuitSupported() {
    return quitSupported;
  }

  public void quit(String pid) throws Exception {
    if (!quitSupported)
      throw new UnsupportedOperationException("Quit is not supported.");
    // Windows quit uses the array form; the other requests use the single-string exec, which
    // splits on whitespace into command and arguments.
    if (SystemUtils.IS_OS_WINDOWS)
      execute(new String[] { quitPrefix, pid });
    else
      execute(quitPrefix + pid);
  }

  public void term(String pid) throws Exception {
    execute(termPrefix + pid);
  }

  public void kill(String pid) throws Exception {
    execute(killPrefix + pid);
  }

  private void execute(String command) throws Exception {
    log.debug("Executing: {}", command);

    waitFor(Runtime.getRuntime().exec(command));
  }

  private void execute(String[] command) throws Exception {
    log.debug("Executing: {}", StringUtils.join(command, ' '));

    waitFor(Runtime.getRuntime().exec(command));
  }

  private void waitFor(Process process) throws Exception {
    log.debug("Started {}.", process);
    // Stdin is closed at once and stdout and stderr are read on two threads into one log handler,
    // so the command's output is drained while this thread waits. A non-zero exit becomes a
    // RuntimeException such as "Kill returned 1.".
    IOUtils.closeQuietly(process.getOutputStream());
    String name = getClass().getName() + ".Kill";
    InfoLogLineHandler handler = new InfoLogLineHandler(name);
    new LineHandlerStreamHandler("Kill-OutHandler", process.getInputStream(), handler).start();
    new LineHandlerStreamHandler("Kill-ErrHandler", process.getErrorStream(), handler).start();
    int exit = process.waitFor();
    if (exit == 0) {
      log.debug("Finished.");
    } else {
      throw new RuntimeException("Kill returned " + exit + ".");
    }
  }

}
