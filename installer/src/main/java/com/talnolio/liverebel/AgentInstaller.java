package com.talnolio.liverebel;

import java.io.File;

/**
 * Main class.
 */
public class AgentInstaller implements SetupContext {

    /**
     * These name the -D system properties read at startup. There are no command-line options.
     */
    private static final String PROPERTY_SERVER_HOME = "serverHome";
    private static final String PROPERTY_AGENT_HOME = "agentHome";
    private static final String INSTALLER_JAR_NAME = "lr-agent-installer.jar";

    /** OS name starts with 'Windows'. */
    private static final boolean isOsWindows = System.getProperty("os.name").startsWith("Windows");

    private final File serverHome;
    private final File serverHomeAbsolute;
    private AgentDir agentDir;
    
    private File[] agentHomes; // if != null, the steps are run for each of these agent homes
    private boolean adminScriptEnabled;
    /**
     * Set by Migrate when an old data directory is found. Configure falls back to it when -Did is
     * absent.
     */
    private String oldJvmId;

    /**
     * Runs the installer.
     */
    public static void main(String[] args) {
        // Any argument at all only prints usage. All settings come from -D system properties.
        if (args.length > 0) {
            System.out.println("LiveRebel Agent Installer");
            System.out.println();
            System.out.println("Usage:");
            System.out.println();
            System.out.println("java [-D" + PROPERTY_SERVER_HOME + "=<path>] [-D" +
                PROPERTY_AGENT_HOME + "=<path>] [-Did=<server id>] -jar " + INSTALLER_JAR_NAME);
            System.out.println();
            return;
        }

        // Without -DagentHome the home is lr-agent under the working directory. The server home
        // defaults to its parent, which is null for that relative default.
        File home = getPropertyAsFile(PROPERTY_AGENT_HOME, new File(AgentDir.DIR_NAME));
        File serverHome = getPropertyAsFile(PROPERTY_SERVER_HOME, home.getParentFile());
        // The constructor runs the whole installation, so the instance is not kept.
        new AgentInstaller(serverHome, home);
    }

    private AgentInstaller(File serverHome, File home) {
        this.serverHome = serverHome;
        // A null server home resolves to the working directory.
        this.serverHomeAbsolute = serverHome == null ? new File("").getAbsoluteFile() : serverHome.getAbsoluteFile();
        this.agentDir = new AgentDir(home, isWindows());
        install();
    }

    public boolean isWindows() {
        return isOsWindows;
    }

    public File getServerHome() {
        return serverHome;
    }

    public File getServerHomeAbsolute() {
        return serverHomeAbsolute;
    }

    public AgentDir getAgentDir() {
        return agentDir;
    }

    public void setAgentHomes(File[] homes) {
        this.agentHomes = homes;
    }

    public boolean isAdminScriptEnabled() {
        return adminScriptEnabled;
    }

    public void setAdminScriptEnabled(boolean enabled) {
        this.adminScriptEnabled = enabled;
    }

    public String getOldJvmId() {
        return oldJvmId;
    }

    public void setOldJvmId(String jvmId) {
        this.oldJvmId = jvmId;
    }

    /**
     * Runs the installation process.
     */
    private void install() {
        System.out.println("LiveRebel Agent Installer started.");
        boolean success = false;
        try {
            // Order matters. Migrate sets the old JVM id that Configure reads, and Extract may
            // leave conf/lr-agent.properties.new for Configure to merge.
            Step[] steps = new Step[] {
                new Extract(),
                new Migrate(),
                new Configure(),
                new ServerStep()
            };

            // Every step is initialised once, before any executes, even when several agent homes
            // are processed. agentHomes is read only after all init calls.
            for (int i = 0; i < steps.length; i++) {
                steps[i].init(this);
            }

            if (agentHomes == null) { // only one agent
                for (int i = 0; i < steps.length; i++) {
                    steps[i].execute();
                }
            } else {
                // Steps read the home through the context on each call, so swapping agentDir here
                // redirects them. The original is restored before finish.
                AgentDir oldAgentDir = agentDir;
                for (int i = 0; i < agentHomes.length; i++) {
                    File home = agentHomes[i];
                    agentDir = new AgentDir(home, isWindows());
                    for (int j = 0; j < steps.length; j++) {
                        steps[j].execute();
                    }
                }
                agentDir = oldAgentDir;
            }

            // finish runs once per step after all homes are done, not once per home.
            for (int i = 0; i < steps.length; i++) {
                steps[i].finish();
            }

            success = true;
        } catch (InstallerException e) {
            System.out.println("ERROR! " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (success) {
            System.out.println("Finished successfully.");
        } else {
            System.out.println("Finished unsuccessfully.");
        }
    }

    /**
     * Gets the value of a system property.
     *
     * @return the value set using -D, or {@code null} if it is not set.
     */
    public String getProperty(String name) {
        return System.getProperty(name);
    }

    /**
     * Returns the value of a system property as a file.
     *
     * @param name name of the property to be retrieved.
     * @return the value set using -D as a file, or {@code null}.
     */
    public File getFile(String name) {
        return getPropertyAsFile(name, null);
    }

    /**
     * Gets the value of a property and converts it to a {@link File}.
     * @param name the name of the property to be read.
     * @param defaultValue used if the property is missing.
     * @return the value or {@code defaultValue}.
     */
    public static File getPropertyAsFile(String name, File defaultValue) {
        String value = System.getProperty(name);
        return value != null ? new File(value) : defaultValue;
    }

}
