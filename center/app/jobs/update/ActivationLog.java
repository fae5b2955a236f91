/*
 * Builds a timestamped text log of one activation and echoes each message to Play's Logger.
 * Messages go through String.format, so the arguments must match its placeholders. Either error
 * method sets a flag that is never cleared. A log can also be rebuilt from saved text and that
 * flag.
 */
package jobs.update;

import bus.task.TaskException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import play.Logger;

public class ActivationLog {

    /**
     * The prefix shows hours, minutes and seconds in brackets, followed by a space.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("[HH:mm:ss] ");

    private final StringWriter sw = new StringWriter();
    private final PrintWriter out = new PrintWriter(sw);
    private boolean hasErrors = false;

    public ActivationLog() {
    }

    /**
     * The saved text is written as is, with no timestamp or newline, and later entries are
     * appended after it.
     */
    public ActivationLog(String log, boolean hasErrors) {
        out.print(log);
        this.hasErrors = hasErrors;
    }

    public boolean hasErrors() {
        return hasErrors;
    }

    public String getLog() {
        return sw.getBuffer().toString();
    }

    public void info(String message, Object... args) {
        String text = String.format(message, args);
        Logger.info(text);
        println(text);
    }

    public void error(Throwable t, String message, Object... args) {
        String text = String.format(message, args);
        // A TaskException goes to Logger as its message only, while other throwables are logged
        // with their stack trace; the text log gets only the message in both cases.
        if (logMessageOnly(t)) {
            text = getMessage(t, text);
            Logger.error(text);
            println(text);
        } else {
            Logger.error(t, text);
            println(getMessage(t, text));
        }
        hasErrors = true;
    }

    public void error(String message, Object... args) {
        String text = String.format(message, args);
        Logger.error(text);
        println(text);
        hasErrors = true;
    }

    /**
     * Synchronized so the timestamp and the text of one entry are never split by another thread's
     * entry.
     */
    private synchronized void println(String text) {
        out.print(DATE_FORMAT.format(new Date()));
        out.println(text);
    }

    /**
     * Joins the text to the throwable's message, e.g. "Upload failed" and "timeout" give "Upload
     * failed: timeout"; text already ending in ":" gets no second colon.
     */
    private static String getMessage(Throwable t, String text) {
        if (!text.endsWith(":")) {
            text += ":";
        }
        return text + " " + t.getMessage();
    }

    private static boolean logMessageOnly(Throwable t) {
        return t instanceof TaskException;
    }
}
