/*
 * Polls the logs directory every ten seconds on a daemon thread, rebuilding a map from log id to
 * DaemonLogFile. It compares that map with the previous scan to report new, renamed, finished and
 * removed files. scan, all and get share the map under the object's lock, and scan swaps in the
 * new map only after the comparison. Interrupting the thread ends the loop.
 */
package com.talnolio.liverebel.daemon.impl.log;

import com.talnolio.liverebel.common.util.AgentFileUtil;
import com.talnolio.liverebel.daemon.impl.util.JvmId;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans for new and disappeared log files.
 * Log files contain logs of separate Daemon's startups.
 *  
 */
public class DaemonLogFileList extends Thread implements FilenameFilter {

	private static final Logger log = LoggerFactory.getLogger(DaemonLogFileList.class);

	private static final long SLEEP_PERIOD = 10000;

	private final String jvmId;
	private final File dir = AgentFileUtil.getLogs();
	private final File activeLog = AgentFileUtil.getDaemonLog();
	private final String prefix = activeLog.getName();

	/**
	 * Keyed by DaemonLogFile.getId and holding the latest scan's result; it stays empty until the
	 * first scan.
	 */
	private Map logfilesById = new HashMap();

	public DaemonLogFileList(JvmId jvmId) {
		this.jvmId = jvmId.getDaemonId();
		this.setName("LogFileList");
		this.setDaemon(true);
	}

	public void run() {
		log.debug("Started.");
		try {
			while (true) {
				scan();
				Thread.sleep(SLEEP_PERIOD);
			}
		} catch (InterruptedException e) {
		}
		log.debug("Finished.");
	}

	private synchronized void scan() {
		Map currentLogFiles = find();
		Iterator it = currentLogFiles.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			String id = (String) e.getKey();
			DaemonLogFile current = (DaemonLogFile) e.getValue();
			// Removing matched ids leaves behind only the files that vanished since the last scan,
			// which the second loop then reports.
			DaemonLogFile old = (DaemonLogFile) logfilesById.remove(id);
			if (old == null) {
				// found new logfile
				log.debug("Found new log file: {}", current);
				if (current.active) {
					onLogFileStart(current);
				}
			} else {
				// found existing logfile
				if (!current.file.equals(old.file)) {
					log.debug("Log file was renamed: {} -> {}", old.file.getName(), current.file.getName());
				}
				// The id was the active log last time but is not now, so the active path holds a
				// different log and this one is finished.
				if (old.active && !current.active) {
					onLogFileFinish(current);
				}
			}
		}
		// check if some log files were removed 
		it = logfilesById.values().iterator();
		while (it.hasNext()) {
			DaemonLogFile old = (DaemonLogFile) it.next();
			log.debug("Log file was removed: {}", old);
			if (old.active) {
				onLogFileFinish(old);
			}
		}
		logfilesById = currentLogFiles;
	}

	private Map find() {
		Map result = new LinkedHashMap();
		File[] files = dir.listFiles(this);
		if (files == null || files.length == 0) {
			log.trace("No log files found.");
		} else {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				// At most one listed file can equal the active log path; every other matching file
				// is inactive.
				boolean active = activeLog.equals(file);
				try {
					DaemonLogFile logFile = new DaemonLogFile(jvmId, file, active);
					// Two files with the same first-line timestamp get the same id, and the later
					// one in listing order replaces the earlier.
					result.put(logFile.getId(), logFile);
				} catch (Exception e) {
					log.error("Could not process log file " + file, e);
				}
			}
		}
		return result;
	}

	public boolean accept(File dir, String name) {
		// A prefix match, so the active log itself is accepted along with any file whose name
		// begins with its name.
		return name.startsWith(prefix);
	}

	private void onLogFileStart(DaemonLogFile logFile) {
		log.debug("Log file started: {}", logFile);
	}

	private void onLogFileFinish(DaemonLogFile logFile) {
		log.debug("Log file finished: {}", logFile);
	}

	public synchronized Collection all() {
		return new ArrayList(logfilesById.values());
	}

	public File getFile(String id) {
		DaemonLogFile logfile = get(id);
		return logfile == null ? null : logfile.file;
	}

	private synchronized DaemonLogFile get(String id) {
		return (DaemonLogFile) logfilesById.get(id);
	}

}
