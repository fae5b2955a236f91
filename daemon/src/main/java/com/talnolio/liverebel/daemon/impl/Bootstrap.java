/*
 * Entry point of the daemon process. After logging is set up, it exits at once with status 0 when
 * the first argument is "stop", and it checks that JAVA_HOME and PATH do not point at the daemon's
 * own Java. It then either runs the given command as a plain child java process or hands it to
 * DaemonRunnerImpl. Bypassing is chosen for commands that only stop Tomcat, query its server info,
 * or ask the JVM for its version or help. Any throwable ends the process with status 1.
 */
package com.talnolio.liverebel.daemon.impl;

import com.talnolio.liverebel.common.util.AgentFileUtil;
import com.talnolio.liverebel.daemon.impl.log.DaemonLogging;
import com.talnolio.liverebel.daemon.impl.process.ProcessCommand;
import com.talnolio.liverebel.daemon.impl.process.ProcessHandler;
import com.talnolio.liverebel.daemon.impl.process.StandardStdInHandler;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starting point of LRD process. Init logging and bypass Livererebel if
 * requested, otherwise run Livererebel.
 */
public class Bootstrap {

    /**
     * Created once in main and shared with both the bypass process handler and DaemonRunnerImpl.
     */
    private static DaemonLogging logging;

    private static Logger log;

    /**
     * Main method.
     * 
     * @param args
     *            command line (main) args.
     */
    public static void main(String args[]) throws Exception {
        try {
            logging = new DaemonLogging();
            log = LoggerFactory.getLogger(Bootstrap.class);
            // Exits before the environment checks run, so a stop request never fails on them.
            if ((args != null) && (args.length > 0) && "stop".equals(args[0])) {
                System.exit(0);
            }
            if (log.isTraceEnabled()) {
                dumpEnv();
            }
            checkEnv();
            if ((args == null) || (args.length == 0)) {
                System.err.println("Please provide target command.");
            }
            else {
                if (shouldBypass(args)) {
                    bypass(args);
                }
                else {
                    new DaemonRunnerImpl(logging).start(args);
                }
            }
        }
        catch (Throwable t) {
            System.err.println("daemon failed:");
            t.printStackTrace();
            System.exit(1);
        }
    }

    private static void dumpEnv() {
        log.trace("System environment:");
        try {
            // Calls System.getenv() by reflection, so a runtime without that method is logged at
            // trace level instead of failing.
            Map env = (Map) System.class.getDeclaredMethod("getenv", null).invoke(null, null);
            dump(env);
        }
        catch (NoSuchMethodException e) {
            log.trace("System.getenv() not available.", e);
        }
        catch (Exception e) {
            log.error("Failed:", e);
        }
        log.trace("System properties:");
        dump(System.getProperties());
    }

    private static void dump(Map map) {
        if (map == null) {
            log.trace("null");
        }
        else {
            // The entries are copied into a TreeMap so they are logged in key order.
            Map props = new TreeMap(map);
            for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                log.trace(e.getKey() + "=" + e.getValue());
            }
        }
    }

    /**
     * Exits with status 1 if JAVA_HOME equals the daemon's Java directory, or if the daemon's Java
     * bin directory appears in PATH before JAVA_HOME/bin. With JAVA_HOME /opt/jdk and /opt/jdk/bin
     * as the first PATH entry, the scan stops there and passes; if the wrapper bin directory comes
     * first, the process exits. Without JAVA_HOME, javaBin stays null and the whole PATH is
     * scanned.
     */
    private static void checkEnv() {
        String javaHome = System.getenv("JAVA_HOME");
        String javaBin = null;
        if (javaHome != null) {
            String wrapperHome = AgentFileUtil.getJavaDir().getPath();
            if (wrapperHome.equals(javaHome)) {
                System.out.println("Error! JAVA_HOME cannot be " + wrapperHome);
                System.exit(1);
            }
            javaBin = javaHome + File.separatorChar + "bin";
        }

        String path = System.getenv("PATH");
        if (path != null) {
            String wrapperPath = AgentFileUtil.getJavaBin().getPath();

            String paths[] = StringUtils.split(path, File.pathSeparatorChar);
            for (int i = 0; i < paths.length; i++) {
                String p = paths[i];
                if (p.equals(wrapperPath)) {
                    System.out.println("Error! PATH must not contain " + wrapperPath);
                    System.exit(1);
                }
                else if (p.equals(javaBin)) {
                    break;
                }
            }
        }
    }

    private static void bypass(String[] args) throws Exception {
        // Runs "java" with the original arguments, forwarding stdin, and ends this process with
        // the child's exit code once the child finishes.
        ProcessHandler processHandler = new ProcessHandler(new ProcessCommand("java", args), new StandardStdInHandler(System.in), logging);
        processHandler.start();
        processHandler.join();
        System.exit(processHandler.getExitCode());
    }

    private static boolean shouldBypass(String[] args) {
        // Arguments are joined with single spaces, so the Tomcat stop suffix matches when the
        // class name and "stop" are the last two arguments.
        String command = StringUtils.join(args, " ");
        Collection bypassSuffixes = Arrays.asList(new String[] { "org.apache.catalina.startup.Bootstrap stop",
                                                                "org.apache.catalina.util.ServerInfo", "stop.jar" });
        boolean result = false;
        for (Iterator it = bypassSuffixes.iterator(); it.hasNext();) {
            String suffix = ((String) it.next());
            if (command.endsWith(suffix)) {
                result = true;
                break;
            }
        }
        if (!result) {
            Collection ignoreArgs = Arrays.asList(new String[] { "-client", "-d32", "-d64", "-hotspot", "-jrockit", "jvm", "-server" });
            Set bypassArgs = new HashSet(Arrays.asList(new String[] { "-version", "-?", "-help", "-X" }));
            // The set collapses duplicates, and JVM selection flags are removed from it. Bypass
            // then needs exactly one remaining argument from the bypass list: "-server -version"
            // bypasses, while "-cp x -version" leaves three arguments and does not.
            Collection set = new HashSet();
            set.addAll(Arrays.asList(args));
            set.removeAll(ignoreArgs);
            if (set.size() == 1) {
                String arg = (String) (set.iterator().next());
                result = bypassArgs.contains(arg);
            }
        }
        log.debug("Bypass: " + result);
        return result;
    }
}
