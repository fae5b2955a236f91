/*
 * Resolves the fixed layout of an agent home. Every getter except getUnixScripts only builds a
 * File under the home given at construction, without touching the disk. The isWindows flag picks
 * the .cmd or .sh name for the run, init and admin scripts. Installer steps read these paths
 * through the context's current AgentDir, which the installer replaces for each home when it
 * installs into several.
 */
package com.talnolio.liverebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Agent directory.
 */
public class AgentDir {

    public static final String DIR_NAME = "lr-agent";
    public static final String CONF_FILENAME = "conf";
    public static final String LR_AGENT_PROPERTIES_FILENAME = "lr-agent.properties";
    /**
     * Appended to the properties file name to give lr-agent.properties.new. Extract unpacks the
     * packaged properties under that name when the home already has a properties file.
     */
    public static final String LR_AGENT_PROPERTIES_FILENAME_NEW_SUFFIX = ".new";
    public static final String ENABLE_FILENAME = "enable";
    public static final String LR_DAEMON_OPTIONS_FILENAME = "lr-daemon.options";

    private final File home;
    private final boolean isWindows;

    public AgentDir(File home, boolean isWindows) {
        this.home = home;
        this.isWindows = isWindows;
    }

    public File getHome() {
        return home;
    }

    public File getBin() {
        return new File(home, "bin");
    }

    public File getRunScript() {
        return new File(getBin(), isWindows ? "run.cmd" : "run.sh");
    }

    public File getInitScript() {
        return new File(getBin(), isWindows ? "init.cmd" : "init.sh");
    }

    public File getAdminScript() {
        return new File(getBin(), isWindows ? "admin.cmd" : "admin.sh");
    }

    public File getConf() {
        return new File(home, CONF_FILENAME);
    }

    public File getAgentProperties() {
        return new File(getConf(), LR_AGENT_PROPERTIES_FILENAME);
    }

    public File getAgentNewProperties() {
        return new File(getConf(), LR_AGENT_PROPERTIES_FILENAME +
            LR_AGENT_PROPERTIES_FILENAME_NEW_SUFFIX);
    }

    public File getData() {
        return new File(home, "data");
    }

    public File getJavaHome() {
        return new File(home, "java");
    }

    public File getJavaBin() {
        return new File(getJavaHome(), "bin");
    }

    public File getLib() {
        return new File(home, "lib");
    }

    public File getLogs() {
        return new File(home, "logs");
    }

    public File getAgentJar() {
        return new File(getLib(), "lr-agent.jar");
    }

    public File getDaemonJar() {
        return new File(getLib(), "lr-daemon.jar");
    }

    /**
     * Collects the files to mark executable on Unix. From bin it takes names ending in .sh, and
     * from java/bin it takes every name without a dot, so java/bin/java is picked but
     * java/bin/tool.so is not. Both directories are expected to exist, since each listFiles result
     * is iterated directly.
     */
    public Collection getUnixScripts() {
        Collection result = new ArrayList();
        File[] files = getBin().listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.getName().endsWith(".sh")) {
                result.add(file);
            }
        }
        files = getJavaBin().listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.getName().indexOf('.') == -1) {
                result.add(file);
            }
        }
        return result;
    }

}
