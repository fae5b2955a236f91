/*
 * Builds operating-system-specific commands that ask a process to stop, force it to stop or check
 * whether it exists, given its PID as a string. The command prefixes are chosen once in the
 * constructor from SystemUtils.IS_OS_WINDOWS, and the commands are run through ExecUtil.
 * PlayServer uses the shared INSTANCE for its already-running check.
 */
package com.talnolio.liverebel;

import com.talnolio.liverebel.util.exec.ExecUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessKiller {
  private static final Logger log = LoggerFactory.getLogger(ProcessKiller.class);

  private static final ProcessKiller INSTANCE = new ProcessKiller();

  private final String termPrefix;
  private final String killPrefix;
  private final String isRunningPrefix;
  private final String isRunningSuffix;

  public static ProcessKiller getInstance() {
    return INSTANCE;
  }

  /**
   * For PID 123, isRunning runs tasklist /fi "pid eq 123" on Windows and ps -p 123 elsewhere; the
   * empty suffix on other systems keeps the concatenation uniform.
   */
  public ProcessKiller() {
    if (SystemUtils.IS_OS_WINDOWS) {
      termPrefix = "taskkill /PID ";
      killPrefix = "taskkill /F /PID ";
      isRunningPrefix = "tasklist /fi \"pid eq ";
      isRunningSuffix = "\"";
    } else {
      termPrefix = "kill -TERM ";
      killPrefix = "kill -KILL ";
      isRunningPrefix = "ps -p ";
      isRunningSuffix = "";
    }

  }

  /**
   * term asks the process to stop (kill -TERM, or taskkill without /F), while kill forces it (kill
   * -KILL or taskkill /F).
   */
  public void term(String pid) throws Exception {
    execute(termPrefix + pid);
  }

  public void kill(String pid) throws Exception {
    execute(killPrefix + pid);
  }

  protected void execute(String command) throws Exception {
    log.debug("Executing: {}", command);
    ExecUtil.execute(command, null, null, "Kill");
  }

  /**
   * The result is true when the command's output contains the PID text anywhere.
   */
  public boolean isRunning(String pid) throws Exception {
    String command = isRunningPrefix + pid + isRunningSuffix;
    log.debug("Executing: {}", command);
    String out = ExecUtil.executeAsString(command, null, null);
    log.debug("Output: {}", out);
    return out.contains(pid);
  }

  /**
   * Minimal operating system detection.
   */
  private static class SystemUtils {

    /**
     * The prefix String for all Windows OS.
     */
    private static final String OS_NAME_WINDOWS_PREFIX = "Windows";

    /**
     * The System property for the operating system name.
     * <p>Defaults to null with a security manager.</p>
     */
    public static final String OS_NAME = getSystemProperty("os.name");

    private static String getSystemProperty(String property) {
      try {
        return System.getProperty(property);
      } catch (SecurityException ex) {
        // we are not allowed to look at this property
        System.err.println("Caught a SecurityException reading the system property '" + property
                + "'; the SystemUtils property value will default to null.");
        return null;
      }
    }

    /**
     * <p>Is <code>true</code> if this is Windows.</p>
     */
    public static final boolean IS_OS_WINDOWS = getOSMatches(OS_NAME_WINDOWS_PREFIX);

    /**
     * Decides if the operating system matches.
     */
    private static boolean getOSMatches(String osNamePrefix) {
      // OS_NAME must be declared above IS_OS_WINDOWS, because static fields are initialised in the
      // order written and it would otherwise still be null here.
      if (OS_NAME == null) {
        return false;
      }
      return OS_NAME.startsWith(osNamePrefix);
    }

  }
}
