package com.talnolio.liverebel;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.io.FileUtils;

/**
 * Superclass for application server installer.
 */
public abstract class BaseServerSetup implements ServerSetup {

    /**
     * These marker lines fence the inserted block so a rerun can find and replace it. Windows
     * markers start with rem so cmd treats them as comments.
     */
    private static final String INIT_CALL_WIN_START = "rem ###### LIVEREBEL AGENT START ######";
    private static final String INIT_CALL_WIN_END = "rem ###### LIVEREBEL AGENT END ######";
    private static final String INIT_CALL_UNIX_START = "###### LIVEREBEL AGENT START ######";
    private static final String INIT_CALL_UNIX_END = "###### LIVEREBEL AGENT END ######";

    protected SetupContext context;

    public BaseServerSetup() {
    }

    /**
     * Rejects a null context up front rather than failing later on first use.
     */
    public void init(SetupContext context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        this.context = context;
    }

    /**
     * The default implementation returns {@code getName()}.
     */
    public String toString() {
        return getName();
    }

    /**
     * The default implementation returns {@code false}.
     */
    public boolean isFound() {
        return false;
    }

    /**
     * The default implementation is no-op.
     */
    public void prepare() throws IOException {
    }

    /**
     * The default implementation is no-op.
     */
    public void setup() throws IOException {
    }

    /**
     * The default implementation returns {@code false}.
     */
    public boolean setupForService() throws IOException {
        return false;
    }

    /**
     * The default implementation prints {@code getRunCommand()}.
     */
    public void instruct() {
        // Subclasses keeping this default must override getRunCommand, which otherwise throws
        // UnsupportedOperationException.
        System.out.println("To run " + getName() +
            " with LiveRebel execute the following command:");
        System.out.println();
        System.out.println(getRunCommand());
        System.out.println();
    }

    /**
     * The default implementation throws {@code UnsupportedOperationException}.
     */
    public String getRunCommand() {
        throw new UnsupportedOperationException();
    }

    /**
     * Configures the server initialization script.
     */
    protected void addInitCallToEnd(File script) throws IOException {
        // Windows uses call so control returns to the script. Unix sources the file with '.', so
        // its variables stay in the server's shell. Example: . "<agent home>/bin/init.sh".
        String call = (context.isWindows() ? "call " : ". ") + "\"" +
            context.getAgentDir().getInitScript().getAbsolutePath() + "\"";
        addCommandToEnd(script, call);
    }

    /**
     * Adds command to start or stop the agent to the server init script.
     *
     * @param script file path. The file will be updated.
     * @param command the command to be executed.
     */
    protected void addCommandToEnd(File script, String command)
        throws IOException {
        addCommandAfter(script, null, command);
    }

    /**
     * Adds command to start or stop the agent to the server init script.
     *
     * @param script file path. The file will be updated.
     * @param searchPrefix the string that should exist at the beginning of one of
     * the lines in the file. If {@code null} then command will be added at the
     * end of the file.
     * @param command the command to be executed.
     */
    protected void addCommandAfter(File script, String searchPrefix,
        String command) throws IOException {
        System.out.println("Updating " + script + "...");

        String start;
        String end;
        if (context.isWindows()) {
            start = INIT_CALL_WIN_START;
            end = INIT_CALL_WIN_END;
        } else {
            start = INIT_CALL_UNIX_START;
            end = INIT_CALL_UNIX_END;
        }

        // Uses commons-io with the platform default encoding and line separator. Removing any
        // previous block first keeps exactly one block after repeated runs.
        List lines = FileUtils.readLines(script);

        removeLinesBetween(lines, start, end);

        if (searchPrefix == null) {
            addLines(lines, start, command, end);
        } else {
            addLinesAfter(lines, searchPrefix, start, command, end);
        }

        FileUtils.writeLines(script, lines);
    }

    /**
     * Drops every start..end block, markers included. Markers must equal the whole line, so
     * indented copies are kept. An unterminated block removes everything to the end of the list
     * and only warns.
     */
    protected void removeLinesBetween(List lines, String start, String end)
        throws IOException {
        boolean inCall = false;
        Iterator it = lines.iterator();
        while (it.hasNext()) {
            String line = (String) it.next();
            if (start.equals(line)) {
                inCall = true;
                it.remove();
                continue;
            }
            if (end.equals(line)) {
                inCall = false;
                it.remove();
                continue;
            }
            if (inCall) {
                it.remove();
            }
        }
        if (inCall) {
            System.out.println("Warning! End line not found.");
        }
    }

    private void addLines(List lines, String line1, String line2, String line3) {
        lines.add(line1);
        lines.add(line2);
        lines.add(line3);
    }

    /**
     * Inserts right after the first line starting with searchPrefix. If none matches, it throws
     * before the caller writes the file, so the script stays unchanged.
     */
    private void addLinesAfter(List lines, String searchPrefix, String line1, String line2,
        String line3) {
        ListIterator it = lines.listIterator();
        while (it.hasNext()) {
            String line = (String) it.next();
            if (line.startsWith(searchPrefix)) {
                it.add(line1);
                it.add(line2);
                it.add(line3);
                return;
            }
        }
        throw new IllegalArgumentException("Could not find '" + searchPrefix + "'");
    }

}
