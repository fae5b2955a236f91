/*
 * Sets up the daemon's own logging and decides where a child process's stdout and stderr go. A
 * static block fixes the log level once from system properties. The constructor reads the 'log'
 * and redirect properties, sets system properties for log4j, then replays messages queued by
 * addStartupLogMessage. getOut and getErr build OutputHandlers whose stream or line handler is
 * null when that target is turned off.
 */
package com.talnolio.liverebel.daemon.impl.log;

import com.talnolio.liverebel.common.util.AgentFileUtil;
import com.talnolio.liverebel.daemon.impl.process.InfoLogLineHandler;
import com.talnolio.liverebel.daemon.impl.process.io.LineHandler;
import com.talnolio.liverebel.daemon.impl.process.io.OutputHandler;
import com.talnolio.liverebel.daemon.impl.process.io.StdOutHandler;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.slf4j.LoggerFactory;

public class DaemonLogging implements StdOutHandler {

	/**
	 * Higher numbers are more verbose, so the checks below compare with >=; with WARN (6)
	 * isInfoLevelEnabled is false, and with TRACE (9) both checks are true.
	 */
	private static final int LOG_LEVEL;

	private static final String PROPERTY_LOG4J_CONFIGURATION = "log4j.configuration";
	private static final String PROPERTY_LOG = "log";
	private static final String PROPERTY_REDIRECT_STDERR_TO_STDOUT = "redirectStdErrToStdOut";

	private static final int LOG_LEVEL_TRACE = 9;
	private static final int LOG_LEVEL_DEBUG = 8;
	private static final int LOG_LEVEL_INFO = 7;
	private static final int LOG_LEVEL_WARN = 6;
	private static final int LOG_LEVEL_ERROR = 5;
	private static final int LOG_LEVEL_FATAL = 4;

	static {
		// Log level comes from the first of these system properties that is set, defaulting to DEBUG.
		String logLevel = System.getProperty("logLevel");
		if (logLevel == null) {
			logLevel = System.getProperty("rebel.log");
		}
		if (logLevel == null) {
			logLevel = System.getProperty("log.level");
		}
		if (logLevel == null) {
			logLevel = System.getProperty("daemon.log.level");
		}
		if (logLevel != null) {
			logLevel = logLevel.toUpperCase();
		}

		if (logLevel == null) {
			logLevel = "DEBUG";
		}
		LOG_LEVEL = convertLogLevel(logLevel);
		// Written back so later readers of daemon.log.level see the chosen uppercased name; an
		// unrecognised name is kept here as given, although convertLogLevel treats it as DEBUG.
		System.setProperty("daemon.log.level", logLevel);
	}

	private final boolean redirectToLog;
	private final boolean redirectToStd;

	private boolean redirectStdErrToStdOut = false;

	/**
	 * The capacity is only an initial size, not a limit; messages added after a replay wait until
	 * the next DaemonLogging is constructed.
	 */
	private static final Collection logStatementsDuringStartup = Collections.synchronizedCollection(new ArrayList(100));

	/**
	 * Redirects Process' stdout and stderr to the daemon log and System.out/err.
	 * The redirection is controlled by system property 'log':
	 * 
	 * log=silent    - output goes to System.out/err only, log4j uses log4j-null.properties.
	 * log=debug     - output goes to the log only, log4j uses log4j-debug.properties.
	 * anything else - output goes to both. This is default behaviour.
	 * 
	 */
	public DaemonLogging() {
		String value = System.getProperty(PROPERTY_LOG);
		// Compared ignoring case; a missing or other value falls through to sending output to both
		// targets.
		if ("silent".equalsIgnoreCase(value)) {
			System.setProperty(PROPERTY_LOG4J_CONFIGURATION, "log4j-null.properties");
			redirectToLog = false;
			redirectToStd = true;
		} else if ("debug".equalsIgnoreCase(value)) {
			System.setProperty(PROPERTY_LOG4J_CONFIGURATION, "log4j-debug.properties");
			redirectToLog = true;
			redirectToStd = false;
		} else {
			redirectToLog = true;
			redirectToStd = true;
		}
		if (System.getProperty(PROPERTY_REDIRECT_STDERR_TO_STDOUT) != null) {
			// Boolean.getBoolean is true only when the value is "true", ignoring case, so any
			// other set value turns the redirect off.
			redirectStdErrToStdOut = Boolean.getBoolean(PROPERTY_REDIRECT_STDERR_TO_STDOUT);
		}
		configureLog4J();
	}

	private static int convertLogLevel(String logLevel) {
		if (logLevel.equals("TRACE")) {
			return LOG_LEVEL_TRACE;
		}
		if (logLevel.equals("DEBUG")) {
			return LOG_LEVEL_DEBUG;
		}
		if (logLevel.equals("INFO")) {
			return LOG_LEVEL_INFO;
		}
		if (logLevel.equals("WARN")) {
			return LOG_LEVEL_WARN;
		}
		if (logLevel.equals("ERROR")) {
			return LOG_LEVEL_ERROR;
		}
		if (logLevel.equals("FATAL")) {
			return LOG_LEVEL_FATAL;
		}
		// default to DEBUG
		return LOG_LEVEL_DEBUG;
	}

	/**
	 * Sets the system property for the log file and replays startup log messages.
	 */
	private void configureLog4J() {
		// daemon log
		File daemonLog = AgentFileUtil.getDaemonLog();
		// Set before the replay below logs anything.
		System.setProperty("daemon.log", daemonLog.getPath());

		replayStartupLogMessages();
	}

	public boolean isWritingFiles() {
		return redirectToLog;
	}

	public OutputHandler getOut() {
		OutputStream out = redirectToStd ? System.out : null;
		LineHandler handler = redirectToLog ? new InfoLogLineHandler(getClass().getName() + ".stdout") : null;
		return new OutputHandler(out, handler);
	}

	public OutputHandler getErr() {
		// Both streams then share the stdout targets, with each call creating its own handler.
		if (redirectStdErrToStdOut) {
			return getOut();
		}

		OutputStream out = redirectToStd ? System.err : null;
		LineHandler handler = redirectToLog ? new InfoLogLineHandler(getClass().getName() + ".stderr") : null;
		return new OutputHandler(out, handler);
	}

	public static boolean isInfoLevelEnabled() {
		return LOG_LEVEL >= LOG_LEVEL_INFO;
	}

	public static boolean isDebugLevelEnabled() {
		return LOG_LEVEL >= LOG_LEVEL_DEBUG;
	}

	public static void addStartupLogMessage(Class clazz, String msg) {
		addStartupLogMessage(clazz.getName(), msg);
	}

	public static void addStartupLogMessage(String categoryName, String msg) {
		logStatementsDuringStartup.add(new StartupLogMessage(categoryName, msg));
	}

	private static void replayStartupLogMessages() {
		synchronized (logStatementsDuringStartup) {
			// Iterating a synchronized collection needs its lock held. Holding it through clear
			// also keeps concurrent adds waiting, so none are cleared without being logged.
			for (Iterator it = logStatementsDuringStartup.iterator(); it.hasNext();) {
				StartupLogMessage msg = (StartupLogMessage) it.next();
				LoggerFactory.getLogger(msg.categoryName).info(msg.message);
			}
			logStatementsDuringStartup.clear();
		}
	}

	private static class StartupLogMessage {

		private String categoryName;
		private String message;

		public StartupLogMessage(String categoryName, String message) {
			super();
			this.categoryName = categoryName;
			this.message = message;
		}

	}
}
