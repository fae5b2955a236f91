/*
 * Starts the command center: it exits at once on a "stop" argument, otherwise sets up logging and
 * the data and temp directories, then records this process's PID after checking that no PID
 * already recorded there is still running. It then checks the port, unpacks the bundled
 * lr-center.zip into a per-port temp directory, builds a class loader over its jars and
 * reflectively calls HttpServer.start. Shutdown hooks close the server and delete the unpacked
 * directory. initializeLogging must run first, because every later step uses the static logger,
 * which stays null until it is assigned there.
 */
package com.talnolio.liverebel;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

public class PlayServer {

  private static final String JAVA_IO_TMPDIR = "java.io.tmpdir";

  private static final String LR_HOME = "LR_HOME";

  private static final String LIVEREBEL_LOGS_DIR = "liverebel.logs.dir";

  private static final String SERVER_RUNNER_JAR = "lr-center-server-runner.jar";

  /**
   * Logs and rethrows whatever escapes launch, such as the already-running error from writePID.
   * Failures inside the server start-up block are handled in launch itself and end with exit
   * status 1.
   */
  public static void main(String[] args) throws Exception {
    try {
      launch(args);
    } catch (Exception e) {
      logger.error("Failed to launch LiveRebel Command Center", e);
      throw e;
    }
  }

  public static void launch(String[] args) throws Exception {
    Locale.setDefault(Locale.ENGLISH);
    // Only the first argument is read: "stop" exits with status 0 before any logging, PID file or
    // unpacking happens, and any other argument is ignored.
    if (args != null && args.length > 0) {
      String cmd = args[0];
      if ("stop".equals(cmd)) {
        // here we just avoid starting the center
        System.exit(0);
      }
    }

    initializeLogging();

    final File workingDirectory = initializeDirectories();

    // Throws a RuntimeException when the PID in the file belongs to a running process, so a second
    // instance stops before it checks the port or unpacks anything.
    writePID(workingDirectory);

    // The "port" system property overrides the default of 9001; a value like -Dport=abc is logged
    // and launch returns without starting anything.
    int port = 9001;
    try {
      if (System.getProperty("port") != null) {
        port = Integer.parseInt(System.getProperty("port"));
      }
    } catch (NumberFormatException e) {
      logger.error("unable to parse port number", e);
      System.err.println("*** Unable to parse port number: " + e);
      return;
    }

    // checkPort has already printed the conflict message and waited before returning false.
    if (!checkPort(port)) {
      return; // port conflict
    }

    // Normalises the context path and writes it back: if unset it becomes "", "center" becomes
    // "/center", and "/center" or "" stay as they are.
    String contextPath = System.getProperty("contextPath");
    if (contextPath == null) {
      contextPath = "";
    } else if (contextPath.length() > 0 && !contextPath.startsWith("/")) {
      contextPath = "/" + contextPath;
    }
    System.setProperty("contextPath", contextPath);

    // From here on, each line written to stderr goes to a logger through StandardError; the
    // earlier port-parse error still reached the real stderr.
    System.setErr(new PrintStream(new StandardError(), false, "UTF-8"));

    System.out.print("*** Starting LiveRebel Command Center on port " + port);
    // The build number comes from the jar manifest's Implementation-Version and is left out when
    // that value is absent, as when running from classes rather than a packaged jar.
    if (PlayServer.class.getPackage() != null && PlayServer.class.getPackage().getImplementationVersion() != null) {
      System.out.println(" (build no: " + PlayServer.class.getPackage().getImplementationVersion() + ") ***");
    } else {
      System.out.println(" ***");
    }
    System.out.println("*** Depending on the hardware it can take up to a minute to start up ***");

    try {

      File tmpDir = new File(System.getProperty(JAVA_IO_TMPDIR));
      // The directory is per port, so port 9001 gives <tmp>/lr-center-9001. A leftover from an
      // earlier run is removed first so that stale files do not mix with the fresh unpack.
      final File appDir = new File(tmpDir, "lr-center-" + port);
      logger.info("using application directory: {}", appDir.getCanonicalPath());

      if (appDir.exists()) {
        if (!deleteRecursively(appDir)) {
          throw new IllegalStateException("unable to delete working directory: " + appDir.getCanonicalPath());
        }
      }

      // The shutdown hook is registered only after a successful unpack and removes the directory
      // when the JVM exits.
      ZipUtil.unpack(PlayServer.class.getResourceAsStream("/lr-center.zip"), appDir);
      Runtime.getRuntime().addShutdownHook(new Thread() {
        @Override
        public void run() {
          deleteRecursively(appDir);
        }
      });

      // These properties are set before the server class is loaded and started, so they are
      // already in place when it runs.
      System.setProperty("precompiled", "true");
      System.setProperty("application.path", appDir.getCanonicalPath());
      System.setProperty("file.encoding", "UTF-8");
      System.setProperty("play.id", "production");
      ClassLoader cl = makePlayClassLoader(appDir);

      // Loading through LrPlayClassLoader means HttpServer and the other com.talnolio classes are
      // defined from the unpacked jars, not from the launcher's own classpath.
      final Class<?> httpServerClass = cl.loadClass("com.talnolio.liverebel.HttpServer");

      // Calls the static close() reflectively on exit. The JVM runs shutdown hooks in no fixed
      // order, so this can overlap the directory deletion hook.
      Runtime.getRuntime().addShutdownHook(new Thread() {
        @Override
        public void run() {
          try {
            Method close = httpServerClass.getDeclaredMethod("close");
            close.invoke(null);
          } catch (Exception e) {
            logger.error("Unable to close Play!, e = " + e, e);
          }
        }
      });

      // The port is passed as one string argument, for example "--https.port=9001".
      final Method startServer = httpServerClass.getDeclaredMethod("start", String.class);

      logger.info("starting server");
      startServer.invoke(null, "--https.port=" + port);
      logger.info("server started successfully!");
  
    } catch (RuntimeException t) {
      Throwable cause = t.getCause();
      if (cause != null) {
        printErrorWithStacktrace(cause);
      } else {
        printErrorWithStacktrace(t);
      }
      System.exit(1);
    } catch (Throwable t) {
      printErrorWithStacktrace(t);
      System.exit(1);
    }
  }

  /**
   * The full stack trace goes only to the log file; the console gets the short toString and the
   * path of the log file.
   */
  private static void printErrorWithStacktrace(Throwable t) {
    logger.error("Could not start LiveRebel Command Center:", t);
    System.out.println("*** Could not start LiveRebel Command Center: " + t.toString());
    System.out.println("*** See log file for details: " + getLogFile());
  }

  /**
   * Returns true only if every file and directory below f was deleted. A path that no longer
   * exists returns false, because isFile is false, listFiles is null and delete fails.
   */
  private static boolean deleteRecursively(File f) {
    if (f.isFile()) return f.delete();

    File[] files = f.listFiles();
    boolean result = true;

    // The child is deleted before the && is checked, so one failure does not stop the remaining
    // children from being deleted. files is null when the directory is already gone.
    if (files != null) for (File child : files) result = deleteRecursively(child) && result;
    if (!f.delete()) result = false;

    return result;
  }
  
  /**
   * Classpath order is: the conf directory, the server runner jar, the jars directly in
   * play/framework (not its subdirectories), then every jar under lib and under
   * play/framework/lib, searched recursively. collectURLs skips the runner jar, so it appears once
   * and comes first.
   */
  private static ClassLoader makePlayClassLoader(File appDir) throws IOException {
    if (!appDir.exists()) {
      throw new IllegalStateException("for some reason, working directory does not exist after unpack!: " + appDir.getCanonicalPath());
    }
    // 100 is only the initial capacity; the list grows as needed.
    List<URL> urls = new ArrayList<URL>(100);
    urls.add(new File(appDir, "conf").toURI().toURL());

    // the server runner goes first on the classpath, if present
    File serverRunner = new File(appDir, "play/framework/lib/" + SERVER_RUNNER_JAR);
    if (serverRunner.exists()) {
      urls.add(serverRunner.toURI().toURL());
    }

    collectURLs(new File(appDir, "play/framework"), urls, false);
    collectURLs(new File(appDir, "lib"), urls, true);
    collectURLs(new File(appDir, "play/framework/lib"), urls, true);

    logger.trace("built classpath: {}", urls);
    return new LrPlayClassLoader(urls.toArray(new URL[urls.size()]), PlayServer.class.getClassLoader());
  }

  /**
   * Child-first for com.talnolio classes: these are always defined from the unpacked jars,
   * even when the parent loader could supply them, so HttpServer and its dependencies come from
   * the application. All other classes use normal parent delegation.
   */
  private static class LrPlayClassLoader extends URLClassLoader {
    public LrPlayClassLoader(URL[] urls, ClassLoader parent) {
      super(urls, parent);
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      // findLoadedClass is checked first because defining the same class a second time through
      // findClass would throw a LinkageError. A class missing from the URLs makes findClass throw
      // ClassNotFoundException, with no fallback to the parent loader.
      if (name.startsWith("com.talnolio.")) {
        Class<?> c = findLoadedClass(name);
        if (c == null) {
          Class<?> klass = super.findClass( name );
          if (resolve) {
            resolveClass(klass);
          }
          return klass;
        } else {
          return c;
        }
      } else {
        return super.loadClass(name, resolve);
      }
    }
  }

  /**
   * A missing or unlistable directory is skipped with only a trace message. Jars are added in
   * listFiles order, which the platform does not define, so the order between siblings can vary.
   */
  private static void collectURLs(File dir, List<URL> urls, boolean recurse) throws MalformedURLException {
    if (!dir.exists()) {
      logger.trace("directory does not exist: {}", dir);

      return;
    }
    File[] files = dir.listFiles();
    if (files == null) {
      logger.trace("not a directory?: {}", dir);
      return;
    }
    for (File file : files) {
      if (file.isDirectory()) {
        if (recurse) {
          collectURLs(file, urls, recurse);
        }
      } else if (file.getName().endsWith(".jar")) {
        if (!file.getName().equals(SERVER_RUNNER_JAR)) {
          urls.add(file.toURI().toURL());
        }
      }
    }
  }

  /**
   * Returns true as soon as the port is free. Otherwise it prints the conflict message and keeps
   * it visible for the 30 seconds it announces; an interrupt ends the wait early, and the method
   * still returns false.
   */
  private static boolean checkPort(int port) {
    if (isFree(port)) return true;
    int waitSeconds = 30;
    System.out.println();
    System.out.println("ERROR! Port " + port + " is already used by another application.");
    System.out.println();
    System.out.println("Please stop the other application or choose a different port for LiveRebel Command Center.");
    System.out.println("The port can be configured using system property port (-Dport=...).");
    System.out.println();
    System.out.println("Failed to start LiveRebel Command Center.");
    System.out.println("Exiting in " + waitSeconds + " seconds...");
    System.out.println();
    try {
      Thread.sleep(waitSeconds * 1000);
    } catch(InterruptedException e) {
    }
    return false;
  }

  /**
   * Binding and closing a ServerSocket tests the port; any failure, not only "address in use",
   * counts as taken.
   */
  private static boolean isFree(int port) {
    try {
      new ServerSocket(port).close();
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  //
  // start logging
  //

  private static Logger logger;

  /**
   * The log level is taken from logLevel, rebel.log, log.level and center.log.level in that order,
   * with DEBUG as the default; with only -Dlog.level=WARN set, the level is WARN. The level and
   * the log file path are stored as properties before the first LoggerFactory call.
   */
  private static void initializeLogging() {
    String logFile = getLogFile().getAbsolutePath();

    System.setProperty("center.log", logFile);

    String logLevel = System.getProperty("logLevel");
    if (logLevel == null) {
      logLevel = System.getProperty("rebel.log");
    }
    if (logLevel == null) {
      logLevel = System.getProperty("log.level");
    }
    if (logLevel == null) {
      logLevel = System.getProperty("center.log.level");
    }
    if (logLevel == null) {
      logLevel = "DEBUG";
    }

    System.setProperty("center.log.level", logLevel);
    System.setProperty("application.log", logLevel);

    logger = LoggerFactory.getLogger(PlayServer.class);

    logger.info("logging initialized, logging @ {} level to {}", logLevel, logFile);
  }

  /**
   * The home comes from the LR_HOME property, or the current directory if unset. The temp
   * directory is adjusted here, before launch uses java.io.tmpdir to place the application
   * directory.
   */
  private static File initializeDirectories() {
    File workingDirectory = new File(System.getProperty(LR_HOME, "."));

    initializeTmpDirectory();
    
    logger.debug("Working directory: {}", workingDirectory.getAbsolutePath());
    System.setProperty("zt-datadir", workingDirectory.getAbsolutePath());
    
    return workingDirectory;
  }

  /**
   * The PID file is <home>/data/center.pid and is overwritten on each start; a write failure
   * aborts launch.
   */
  private static void writePID(File workingDirectory) {
    File dataDir = new File(workingDirectory, "data");
    File pidFile = new File(dataDir, "center.pid");

    checkCenterNotRunning(pidFile);

    String pid = getMyProcessId();

    logger.debug("Writing process id '" + pid + "' to file " + pidFile);

    try {
      FileUtils.writeStringToFile(pidFile, pid);
    } catch (IOException e) {
      throw new RuntimeException("Failed to write process id '" + pid + "' to file " + pidFile, e);
    }
  }

  /**
   * A missing file, or one holding only whitespace, counts as not running. If the running check
   * itself fails, the error is logged and start-up continues.
   */
  private static void checkCenterNotRunning(File pidFile) {
    final String pid;

    if (!pidFile.exists()) {
      return;
    }

    try {
      pid =  FileUtils.readFileToString(pidFile);
    } catch (IOException e) {
      throw new RuntimeException("Failed to read process id from file " + pidFile, e);
    }

    if (pid.trim().length() > 0) {
      boolean alreadyRunning = false;
      try {
        alreadyRunning = ProcessKiller.getInstance().isRunning(pid);
      } catch (Exception e) {
        logger.error("Failed to detect if command center with process id '" + pid + "' is running", e);
      }

      if (alreadyRunning) {
        throw new RuntimeException("Command center is already started in another process with PID " + pid);
      }
    }
  }

  /**
   * Takes the text before "@" in the runtime name, so "12345@host" gives "12345"; a name without
   * "@" or any other failure becomes a RuntimeException.
   */
  public static String getMyProcessId() {
    try {
      String name = ManagementFactory.getRuntimeMXBean().getName();
      int i = name.indexOf("@");
      if (i == -1) {
        throw new IllegalStateException("Unexpected name: " + name);
      }
      return name.substring(0, i);
    } catch (Throwable t) {
      throw new RuntimeException("Could not detect process ID", t);
    }
  }

  /**
   * Relative to the current directory unless liverebel.logs.dir is set.
   */
  private static File getLogFile() {
    File logs = new File(System.getProperty(LIVEREBEL_LOGS_DIR, "logs"));
    return new File(logs, "lr-center.log");
  }

  /**
   * Applies only on Windows when the canonical temp path contains a space. If the current
   * directory's path has no space and ./tmp is newly created, ./tmp becomes the temp directory.
   * C:\Temp is then created if missing and, when it is a writable directory, replaces it.
   * IOExceptions are only printed.
   */
  private static void initializeTmpDirectory() {
    boolean windows = System.getProperty("os.name") != null && System.getProperty("os.name").toLowerCase().contains("windows");
    String envTmpDir = System.getProperty(JAVA_IO_TMPDIR);
    boolean problematicTmp = false;
    try{
    if(envTmpDir!=null)envTmpDir = new File(envTmpDir).getCanonicalPath();
    problematicTmp = envTmpDir!=null && envTmpDir.contains(" ");
    if(windows && problematicTmp){
      File file = new File(".");
      if (!file.getCanonicalPath().toString().contains(" ")) {
        File resultDir = new File("./tmp");
        if(resultDir.mkdir()){
          System.setProperty(JAVA_IO_TMPDIR, resultDir.getCanonicalPath());
        }
      }
      file = new File("C:\\Temp");
      if(!file.exists()) {
        file.mkdir();
      }
      if(file.exists()&&file.canWrite()&&file.isDirectory()){
        System.setProperty(JAVA_IO_TMPDIR, file.getCanonicalPath());
      }
    }
    }catch(IOException e){
      e.printStackTrace();
    }
  }
}
