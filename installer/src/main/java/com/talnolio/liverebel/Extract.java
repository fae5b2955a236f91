/*
 * Unpacks the agent from the running jar into the agent home and prepares it for use. The jar is
 * read as a zip, and map, acting as the NameMapper, decides each entry's target path. It keeps
 * only entries under lr-agent/ and strips that prefix. It drops the admin scripts and conf/enable
 * unless the context enables them. It diverts the packaged properties to a .new name when the home
 * already has that file, which leaves the merge to Configure. On non-Windows hosts the step then
 * writes the absolute home into the init script and marks the shell scripts executable.
 */
package com.talnolio.liverebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.zeroturnaround.zip.NameMapper;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Extracts the agent into agent home directory.
 */
public class Extract extends BaseStep implements NameMapper {

    /**
     * The full entry name in the jar, lr-agent/conf/lr-agent.properties. It is compared against
     * the unmapped name.
     */
    private static final String LR_AGENT_PROPERTIES_PATH_IN_JAR =
        AgentDir.DIR_NAME + "/" + AgentDir.CONF_FILENAME +
        "/" + AgentDir.LR_AGENT_PROPERTIES_FILENAME;
    private static final Set ADMIN_SCRIPT_PATHS = new HashSet(
        Arrays.asList(new String[] { "bin/admin.cmd", "bin/admin.sh", 
            AgentDir.CONF_FILENAME + "/" + AgentDir.ENABLE_FILENAME}));

    public Extract() {
    }

    /**
     * Extracts the agent into agent home directory.
     */
    public void execute() throws Throwable {
        File home = getAgentDir().getHome().getAbsoluteFile();
        // A failure here raises InstallerException, which the installer prints as a plain error
        // message rather than a stack trace.
        if (!home.exists() && !home.mkdirs()) {
            throw new InstallerException("Unable to create directory " + home);
        }

        unpack();

        if (!context.isWindows()) {
            configureInitScript();
            setExecutable(getAgentDir().getUnixScripts());
        }
    }

    private void unpack() throws IOException {
        File home = getAgentDir().getHome().getAbsoluteFile();
        System.out.println("Extracting to " + home + "...");
        // Reads the code source this class was loaded from as a zip stream. That code source is
        // the installer jar when run with -jar.
        InputStream is = getClass().getProtectionDomain().getCodeSource().getLocation().openStream();
        try {
            ZipUtil.unpack(is, home, this);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Returning null skips an entry. Example: lr-agent/bin/run.sh maps to bin/run.sh, while
     * META-INF/MANIFEST.MF maps to null.
     */
    public String map(String name) {
        String result = name.startsWith(AgentDir.DIR_NAME + "/") ?
            name.substring(AgentDir.DIR_NAME.length() + 1) : null;
        // Checked on the stripped path, so lr-agent/bin/admin.sh matches as bin/admin.sh. A null
        // result is not in the set and stays null.
        if (!context.isAdminScriptEnabled() && ADMIN_SCRIPT_PATHS.contains(result)) {
            return null;
        }
        if (LR_AGENT_PROPERTIES_PATH_IN_JAR.equals(name)) {
            // Checked against the target home at extraction time, so an existing
            // lr-agent.properties is never overwritten and the packaged copy lands beside it as
            // .new.
            if (getAgentDir().getAgentProperties().exists()) {
                return result + AgentDir.LR_AGENT_PROPERTIES_FILENAME_NEW_SUFFIX;
            } else {
                return result;
            }
        } else {
            return result;
        }
    }

    private void configureInitScript() throws IOException {
        File init = getAgentDir().getInitScript();
        List lines = FileUtils.readLines(init);
        ListIterator it = lines.listIterator();
        while (it.hasNext()) {
            String line = (String) it.next();
            // Only the first line ending in LR_AGENT_HOME= is completed, with the home quoted, for
            // example LR_AGENT_HOME="/opt/srv/lr-agent". The file is written at once. A script
            // with no such line fails the step.
            if (line.endsWith("LR_AGENT_HOME=")) {
                it.set(line + "\"" + getAgentDir().getHome().getAbsoluteFile() + "\"");
                FileUtils.writeLines(init, lines);
                return;
            }
        }
        throw new InstallerException("Could not configure " + init);
    }

    /**
     * Sets the executable flag of scripts.
     *
     * @param files list of {@link File}s.
     */
    private void setExecutable(Collection files) throws Throwable {
        // One chmod call covers all scripts, each path its own argument. The output and a
        // timeout's null are ignored. Only an exception from the handler propagates.
        List command = new ArrayList(Arrays.asList(new String[] { "chmod", "u+x" }));
        for (Iterator it = files.iterator(); it.hasNext(); ) {
            File file = (File) it.next();
            command.add(file.getPath());
        }
        ExecUtil.execute((String[]) command.toArray(new String[command.size()]));
    }

}
