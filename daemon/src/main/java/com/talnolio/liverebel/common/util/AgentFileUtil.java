package com.talnolio.liverebel.common.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * This class provides access to files under agent home directory.
 * All file or directory providers never return null and are guaranteed
 * to being checked for null so agent exits with readable error message.
 * <p> In case directory does not exist it is guaranteed to be created upon first access.
 */
public class AgentFileUtil {

    public static final String LIVEREBEL_LOGS_DIR = "liverebel.logs.dir";
    public static final String LIVEREBEL_DAEMON_LOG = "liverebel.daemon.log";
    public static final String LIVEREBEL_AGENT_LOG = "liverebel.agent.log";
    public static final String LIVEREBEL_DATA_DIR = "liverebel.data.dir";

    private static final File logs;
    private static final File daemonLog;
    private static final File data;

    static {
        File home = BootstrapFileUtil.getHomeDir();
        if (home == null) {
            throw new IllegalStateException("Home directory is not set.");
        }
        // configure directories
        String logsPath = PropertyManager.getString(LIVEREBEL_LOGS_DIR, "logs");
        // Relative paths resolve against home, so the default gives <home>/logs. The directory is
        // created if missing.
        logs = makeDir(convertPathToFile(home, logsPath));
        if(!logs.canWrite()){
            throw new IllegalStateException("can not write to logs directory: "+logs);
        }
        // Set only after the write check passes, so the property always holds an absolute path to
        // a writable directory.
        System.setProperty(LIVEREBEL_LOGS_DIR, logs.getAbsolutePath());
        // Resolved against the logs directory, not home. The file itself is not created here.
        daemonLog = convertPathToFile(logs, PropertyManager.getString(LIVEREBEL_DAEMON_LOG, "lr-daemon.log"));
        // Created if missing but, unlike logs, not checked for write access.
        data = makeDir(convertPathToFile(home, PropertyManager.getString(LIVEREBEL_DATA_DIR, "data")));
    }

    private static File convertPathToFile(File parentDir, String path){
        // Treated as absolute if it starts with a slash or backslash or contains a colon anywhere.
        // "C:\logs" and "/var/log" stay as given; "logs" goes under parentDir.
        if(path.startsWith("/") || path.startsWith("\\") || path.indexOf(":") > -1)
            // absolute path
            return new File(path);
        else {
            return new File(parentDir, path);
        }
    }

    public static File getDaemonJar() {
        return BootstrapFileUtil.getDaemonJar();
    }

    public static File getAgentjar() {
        return BootstrapFileUtil.getAgentjar();
    }

    public static File getLogs() {
        return logs;
    }

    public static File getDaemonLog() {
        return daemonLog;
    }

    public static File getConf() {
        return BootstrapFileUtil.getConf();
    }

    public static File getPropertiesfile() {
        return BootstrapFileUtil.getPropertiesfile();
    }

    public static File getDataDir() {
        return data;
    }

    /**
     * Please avoid usage of this method as much as possible. If you need
     * a resource file, then added it to the {@link #getConf()} directory and provide a
     * getter for it.
     * @return agent home directory
     */
    public static File getHomeDir() {
        return BootstrapFileUtil.getHomeDir();
    }

    /**
     * Get `java` directory under home directory.
     * @return java directory from home path.
     */
    public static File getJavaDir() {
        return BootstrapFileUtil.getJavaDir();
    }

    /**
     * Get `bin` directory under java directory under home directory.
     * @return bin directory from java home path.
     */
    public static File getJavaBin() {
        return BootstrapFileUtil.getJavaBin();
    }

    private static File makeDir(File dir) {
        if(!dir.exists()) {
            try {
                // Creates missing parents too. A path that exists as a plain file is returned
                // unchanged.
                FileUtils.forceMkdir(dir);
            } catch (IOException e) {
                // Wrapped unchecked so the static initializer can propagate it.
                throw new RuntimeException(e);
            }
        }
        return dir;
    }
}
