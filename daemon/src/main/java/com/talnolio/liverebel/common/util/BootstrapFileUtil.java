package com.talnolio.liverebel.common.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * This class provides access to files under agent home directory.
 */
public class BootstrapFileUtil {

    private static final File home; // $AGENT_HOME
    private static final File lib;  // $AGENT_HOME/lib
    private static final File agentJar;
    private static final File daemonJar;
    private static final File conf; // $AGENT_HOME/conf
    private static final File propertiesFile;
    private static final File java; // $AGENT_HOME/java
    private static final File javaBin; // $AGENT_HOME/java/bin

    static {
        File agentJarFile = null;
        File daemonJarFile = null;
        // The jar holding this class, or null when the class was loaded from a directory or a
        // non-jar URL.
        File jar = getJarFileForClass(BootstrapFileUtil.class);

        // The environment variable always wins over detection from the jar location.
        String homePath = System.getenv("LR_AGENT_HOME");
        if (homePath == null) {
            // Otherwise the jar is assumed to sit in <home>/lib. For example,
            // /opt/agent/lib/lr-agent.jar gives home /opt/agent. The jar must be at least two
            // directories deep.
            if (jar == null) {
                // fall back to a directory relative to the working directory
                homePath = "lr-agent";
            } else {
                // detect home dir from given jar file
                homePath = jar.getParentFile().getParentFile().getPath();
            }
        }
        // A relative home such as "lr-agent" resolves against the working directory before
        // canonicalization.
        home = canonicalize(new File(homePath).getAbsoluteFile());

        lib = new File(home, "lib");
        // jar files live directly under lib
        agentJarFile = new File(lib, "lr-agent.jar");
        daemonJarFile = new File(lib, "lr-daemon.jar");

        // Only a jar with the matching name replaces the default lib path. A jar with any other
        // name leaves both defaults in place.
        if (jar != null) {
            String jarName = jar.getName();
            if ("lr-agent.jar".equals(jarName)) {
                agentJarFile = jar;
            } else if ("lr-daemon.jar".equals(jarName)) {
                daemonJarFile = jar;
            }
        }
        agentJar = agentJarFile;
        daemonJar = daemonJarFile;

        conf = new File(home, "conf");
        propertiesFile = new File(conf, "lr-agent.properties");
        java = new File(home, "java");
        javaBin = new File(java, "bin");
    }

    public static File getDaemonJar() {
        return daemonJar;
    }

    public static File getAgentjar() {
        return agentJar;
    }

    public static File getConf() {
        return conf;
    }

    public static File getPropertiesfile() {
        return propertiesFile;
    }

    public static File getHomeDir() {
        return home;
    }

    public static File getJavaDir() {
        return java;
    }

    public static File getJavaBin() {
        return javaBin;
    }

    /**
     * Returns {@code File} for the specified {@link Class} in the url of the {@link ClassLoader}.
     *
     * @param clazz Class
     * @return File
     */
    private static File getJarFileForClass(Class clazz) {
        return getJarFileForURL(getUrlForClass(clazz));
    }

    /**
     * Returns {@link URL} for the specified {@link Class}.
     *
     * @param clazz Specified Class
     * @return URL for the {@link Class} in the {@link ClassLoader}.
     */
    private static URL getUrlForClass(Class clazz) {
        ClassLoader cl = clazz.getClassLoader();
        // The bootstrap loader is reported as null, so look the class up through the system loader
        // instead.
        if (cl == null) {
            cl = ClassLoader.getSystemClassLoader();
        }
        // For example: "com/talnolio/liverebel/common/util/BootstrapFileUtil.class".
        String className = clazz.getName().replace('.', '/') + ".class";
        // Still null if no system loader is available; fall back to the static lookup.
        if (cl == null) {
            return ClassLoader.getSystemResource(className);
        } else {
            return cl.getResource(className);
        }
    }

    /**
     * Returns {@code File} for the specified {@code URL}.
     * The {@code URL} should be the jar url like &quot;jar:file:/path/to/app.jar!/com/Example.class&quot;.
     *
     * @param url URL for the jar
     * @return File corresponding to the specified jar URL.
     */
    private static File getJarFileForURL(URL url) {
        if (url != null && ResourceUtils.isJarURL(url)) {
            URL jarFileUrl = ResourceUtils.extractJarFileURL(url);
            return ResourceUtils.getFile(jarFileUrl);
        }
        return null;
    }

    /**
     * Attempt to canonicalize the given file. If that is not possible,
     * catch {@link IOException} thrown by {@link File#getCanonicalFile()} and ignore it.
     *
     * @param file file to canonicalize
     * @return canonicalize file or passed file if exception occurs
     */
    private static File canonicalize(File file) {
        try {
            // On failure the absolute, non-canonical file is kept.
            file = file.getCanonicalFile();
        } catch (IOException e) {
            // ignore
        }

        return file;
    }

}
