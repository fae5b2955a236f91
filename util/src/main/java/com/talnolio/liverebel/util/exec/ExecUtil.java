package com.talnolio.liverebel.util.exec;

import com.talnolio.liverebel.util.exec.handlers.OutputHandler;
import com.talnolio.liverebel.util.exec.handlers.StandardOutputHandler;
import com.talnolio.liverebel.util.exec.handlers.StringOutputHandler;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util for running and stopping processes.
 *
 */
public class ExecUtil {

  private static final Logger log = LoggerFactory.getLogger(ExecUtil.class);

  /**
   * 360 * 1000 ms, which is 6 minutes.
   */
  private static final long DEFAULT_TIMEOUT = 360 * 1000;

  // EXECUTE WITH CHECK
  
  /**
   * Executes a command and waits until it ends.
   * 
   * The outputs of the process are redirected to standard output.
   * 
   * @param command
   *          command
   * @param env
   *          environment
   * @param dir
   *          directory
   * @param logFilePrefix
   *          name for the redirected output
   * @throws Exception
   */
  public static void executeWithNormalExit(String command, Env env, File dir, String logFilePrefix) throws Exception {
    executeWithNormalExit(command, env, dir, logFilePrefix, DEFAULT_TIMEOUT);
  }
  
 /**
   * Executes a command and waits until it ends.
   * 
   * The outputs of the process are redirected to standard output.
   * 
   * @param command
   *          command
   * @param env
   *          environment
   * @param dir
   *          directory
   * @param logFilePrefix
   *          name for the redirected output
   * @param timeout
   *          timeout
   * @throws Exception
   */
  public static void executeWithNormalExit(String command, Env env, File dir, String logFilePrefix, long timeout) throws Exception {
    int exitValue = execute(command, env, dir, logFilePrefix, timeout);
    if (exitValue != 0) {
      throw new IllegalStateException("Unexpected exit value " + exitValue + ".");
    }
  }


  public static void executeWithNormalExit(String command, Env env, File dir, OutputHandler outputHandler)
    throws Exception
  {
    executeWithNormalExit(command, env, dir, outputHandler, DEFAULT_TIMEOUT);
  }
  
  /**
   * Executes a command and waits until it ends. See {@link Runtime#exec(String, String[], File)}.
   * 
   * @param command command
   * @param env environment
   * @param dir directory
   * @param outputHandler output handler to control redirecting or parsing of the results
   * @param timeout timeout
   * @throws Exception
   */
  public static void executeWithNormalExit(String command, Env env, File dir, OutputHandler outputHandler, long timeout)
    throws Exception
  {
    int exitValue = execute(command, env, dir, outputHandler, timeout);
    if (exitValue != 0) {
      throw new IllegalStateException("Unexpected exit value " + exitValue + ".");
    }
  }
  
  // RUN AND WAIT
  
  /**
   * Executes a command and waits until it ends.
   * 
   * The outputs of the process are redirected to standard output.
   * 
   * @param command
   *          command
   * @param env
   *          environment
   * @param dir
   *          directory
   * @param logFilePrefix
   *          name for the redirected output
   * @return exit code
   * @throws Exception
   */
  public static int execute(String command, Env env, File dir, String logFilePrefix) throws Exception {
    return execute(command, env, dir, logFilePrefix, DEFAULT_TIMEOUT);
  }
  
 /**
   * Executes a command and waits until it ends.
   * 
   * The outputs of the process are redirected to standard output.
   * 
   * @param command
   *          command
   * @param env
   *          environment
   * @param dir
   *          directory
   * @param logFilePrefix
   *          name for the redirected output
   * @param timeout
   *          timeout
   * @return exit code
   * @throws Exception
   */
  public static int execute(String command, Env env, File dir, String logFilePrefix, long timeout) throws Exception {
    OutputHandler outputHandler = new StandardOutputHandler().redirectToStandardOutput(logFilePrefix);
    return execute(command, env, dir, outputHandler, timeout);
  }
  
  /**
   * The exit value is not checked; only the collected output is returned.
   */
  public static String executeAsString(String command, Env env, File dir) throws Exception {
    StringOutputHandler outputHandler = new StringOutputHandler("exec");
    execute(command, env, dir, outputHandler, DEFAULT_TIMEOUT);
    return outputHandler.getString();
  }
  
  public static String executeAsString(String command, Env env, File dir, long timeout) throws Exception {
    StringOutputHandler outputHandler = new StringOutputHandler("exec");
    execute(command, env, dir, outputHandler, timeout);
    return outputHandler.getString();
  }
  
  /**
   * Executes a command and waits until it ends.
   * 
   * @param command
   *          command
   * @param env
   *          environment
   * @param dir
   *          directory
   * @param outputHandler
   *          output handler for stdout and stderr
   * @param timeout
   *          timeout
   * @return exit code
   * @throws Exception
   */
  private static int execute(String command, Env env, File dir, OutputHandler outputHandler, long timeout) throws Exception {
    // The elapsed time includes process startup, since it is measured before start().
    long start = System.currentTimeMillis();
    Process process = start(command, env, dir, outputHandler);
    // Blocks the calling thread until the process exits, or stops it once the timeout passes.
    if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
      stop(process);
      throw new TimeoutException("Process " + process + " did not end in " + timeout + " ms.");
    }
    int exitValue = process.exitValue();
    long time = System.currentTimeMillis() - start;
    log.debug("Executed process " + process + " in " + time + " ms (" + exitValue + ")");
    return exitValue;
  }

  // START
  
  public static Process start(String command, Env env, File dir, String logFilePrefix) throws Exception {
    return start(command, env, dir, new StandardOutputHandler().redirectToStandardOutput(logFilePrefix));
  }
  
  public static Process start(String command, Env env, File dir, OutputHandler outputHandler) throws Exception {
    // A null env is replaced with a new Env.
    if (env == null) {
      env = new Env();
    }
    // Runtime.exec splits the command on whitespace, so an argument cannot contain spaces. A null
    // dir runs the process in the JVM's working directory.
    Process process = Runtime.getRuntime().exec(command, env.getEnvp(), dir);
    // The hook destroys the child if the JVM shuts down while it still runs. It is removed
    // once the process exits, so finished processes keep no hook registered.
    ProcessDestroyer destroyer = new ProcessDestroyer(process);
    try {      
      Runtime.getRuntime().addShutdownHook(destroyer);
      removeHookOnExit(process, destroyer);
    } catch (IllegalStateException ex) {
      // can be ignored, e.g. the VM is already shutting down
      log.debug("Could not add shutdown hook: {}", ex.getMessage());
    }
    log.debug("Started process {}...", process);
    // With a null handler the process's output streams are left unread.
    if (outputHandler != null) {
      outputHandler.standardOutput(process.getInputStream());
      outputHandler.errorStream(process.getErrorStream());
    }
    return process;
  }
  
  private static void removeHookOnExit(final Process process, final Thread hook) {
    Thread remover = new Thread("ProcessHookRemover-" + process) {
      public void run() {
        try {
          process.waitFor();
          Runtime.getRuntime().removeShutdownHook(hook);
        } catch (InterruptedException e) {
          log.debug("Waiting for process {} was interrupted.", process);
        } catch (IllegalStateException e) {
          // can be ignored, the VM is already shutting down
        }
      }
    };
    remover.setDaemon(true);
    remover.start();
  }

  // STOP

  public static void stop(Process process) throws InterruptedException {
    // Destroys the process and waits for its exit with no time limit.
    if (process == null || isTerminated(process)) {
      // process is null or already terminated
      return;
    }
    long start = System.currentTimeMillis();
    log.debug("Stopping process {}...", process);
    process.destroy();
    process.waitFor();
    long time = System.currentTimeMillis() - start;
  }

  /**
   * The stop runs on its own thread so the caller waits at most timeout ms. Returns false if the
   * process is still alive then. A timeout of 0 makes join wait indefinitely. process must not be
   * null.
   */
  public static boolean stop(final Process process, long timeout) throws InterruptedException {
    if (isTerminated(process)) {
      return true;
    }
    // run in separate thread
    Thread stopper = new ProcessStopper(process);
    stopper.start();
    try {
      // process will be destroyed now
      // wait until process is stopped
      stopper.join(timeout);
      // The process is checked again because join also returns when the timeout expires.
      if (!isTerminated(process)) {
        // process termination did not happen during timeout period
        return false;
      }
    } finally {
      // if it takes long, then interrupt stopper
      stopper.interrupt();
    }
    return true;
  }

  /**
   * Checks if process is terminated or not.
   * 
   * @param process
   *          process
   * @return true if terminated, false otherwise
   */
  public static boolean isTerminated(Process process) {
    try {
      // exitValue() throws IllegalThreadStateException while the process is still running.
      process.exitValue();
      return true;
    } catch (IllegalThreadStateException e) {
      return false;
    }
  }

  /**
   * Destroys a process and waits for it to exit. stop(Process, long) interrupts it once its wait
   * is over.
   */
  private static class ProcessStopper extends Thread {

    private final Process process;

    public ProcessStopper(Process process) {
      this.process = process;
      this.setName("ProcessStopper-" + process.toString());
    }

    public void run() {
      try {
        ExecUtil.stop(process);
      } catch (InterruptedException e) {
        log.debug("Stopping process {} was interrupted.", process);
      }
    }
  }

  /**
   * Shutdown hook that only sends destroy and does not wait for the exit.
   */
  private static class ProcessDestroyer extends Thread {

    private final Process process;

    public ProcessDestroyer(Process process) {
      this.process = process;
      this.setName("ProcessDestroyer-" + process.toString());
    }

    public void run() {
      if (ExecUtil.isTerminated(process)) {
        // process is already terminated
        return;
      }
      log.debug("Stopping process {}...", process);
      process.destroy();
    }
  }

}
