/*
 * Runs a Script by writing its source to a temporary file in the working directory, making that
 * file runnable for the current OS, and starting it through ExecUtil, which passes the process
 * output to an OutputHandler. The two-argument form only logs the output lines. The Env form also
 * gathers them into a string and waits for the reader threads before returning it. The
 * four-argument form does the work for both and deletes the temporary file even when execution
 * fails.
 */
package com.talnolio.liverebel.util.exec;

import com.talnolio.liverebel.util.SpaceUtil;
import com.talnolio.liverebel.util.exec.handlers.LineHandler;
import com.talnolio.liverebel.util.exec.handlers.OutputHandler;
import com.talnolio.liverebel.util.exec.handlers.StandardOutputHandler;

import java.io.File;
import java.io.StringWriter;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptExecutionUtil {

	private static final Logger log = LoggerFactory.getLogger(ScriptExecutionUtil.class);

	private static final String DEFAULT_OUTPUT_HANDLER_NAME = "script";

	/**
	 * Read once when the class loads; it decides whether a script is renamed to .cmd or made
	 * executable with chmod.
	 */
	final static boolean IS_OS_WINDOWS = System.getProperty("os.name").startsWith("Windows");

	public static void execute(File workingDir, Script script) throws Exception {
		// A null env is passed straight through to ExecUtil.
		execute(workingDir, null, script, new StandardOutputHandler().redirectToStandardOutput(DEFAULT_OUTPUT_HANDLER_NAME));
	}

	public static String execute(File workingDir, Env env, Script script) throws Exception {
		final StringWriter sw = new StringWriter();
		// Each line is appended with a line feed; the lines are also logged at info under "script".
		LineHandler collector = new LineHandler() {
			public void line(String line) {
				sw.write(line);
				sw.write('\n');
			}
		};
		// The collector is added after the info logger, so each line is logged first and then
		// appended.
		StandardOutputHandler handler = new StandardOutputHandler().redirectToStandardOutput(DEFAULT_OUTPUT_HANDLER_NAME);
		handler.add(collector);
		execute(workingDir, env, script, handler);
		// The readers may still be passing on the last lines after the process has ended.
		handler.join();
		return sw.toString();
	}

	public static void execute(File workingDir, Env env, Script script, OutputHandler handler) throws Exception {

		log.info("Executing script:" + script.getSourceString());

		// Create script file
		File scriptFile = SpaceUtil.createTempFile(workingDir, "liverebel-script.sh");

		try {

			// Fill script
			script.fillFile(scriptFile);

			// Make it executable
			scriptFile = makeFileExecutable(workingDir, scriptFile);

			// The long literal keeps the seconds-to-milliseconds product in long arithmetic; a
			// timeout of 30 becomes 30000 ms.
			ExecUtil.executeWithNormalExit(getExecutableAbsolutePath(scriptFile), env, workingDir, handler, script.getTimeout() * 1000L);

			log.trace("Finished execution of " + script.getName());

		} finally {

			// deleteQuietly does not throw, so a failed cleanup cannot hide an exception thrown
			// inside the try.
			boolean deleted = FileUtils.deleteQuietly(scriptFile);
			if (log.isTraceEnabled())
				log.trace((deleted ? "Succesfully" : "Unsuccessfully") + " deleted script temp file:" + scriptFile);
		}

	}

	private static String getExecutableAbsolutePath(File scriptFile) {
		return scriptFile.getAbsolutePath();
	}

	/**
	 * On Windows the file gets a .cmd suffix so the shell can run it; elsewhere chmod 700 runs as
	 * its own process with no env, and the same file is returned.
	 */
	private static File makeFileExecutable(File workingDir, File scriptFile) throws Exception {
		if (IS_OS_WINDOWS) {
			File dest = new File(scriptFile.getParentFile(), scriptFile.getName() + ".cmd");
			FileUtils.moveFile(scriptFile, dest);
			return dest;
		} else {
			ExecUtil.executeWithNormalExit("chmod 700 " + getExecutableAbsolutePath(scriptFile), null, workingDir, "ScriptExecutor");
			return scriptFile;
		}
	}

}
