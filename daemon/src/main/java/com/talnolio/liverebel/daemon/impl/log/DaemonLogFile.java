/*
 * Snapshots one daemon log file: its size, its modification time and the start time parsed from
 * its first line. The id is built from the JVM id and that start time. Because the id comes from
 * the file's content rather than its name, a renamed file keeps the same id.
 */
package com.talnolio.liverebel.daemon.impl.log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public class DaemonLogFile {

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	public final String jvmId;
	public final File file;
	public final long length;
	public final long lastModified;
	public final long logStarted;
	public final boolean active;

	public DaemonLogFile(String jvmId, File file, boolean active) throws Exception {
		this.jvmId = jvmId;
		this.file = file;
		this.active = active;
		length = file.length();
		lastModified = file.lastModified();
		logStarted = getStartDate(file).getTime();
	}

	public String getId() {
		return jvmId + "-" + logStarted;
	}

	public String toString() {
		return "Log File {file=" + file.getName() + "; length=" + length + "; lastModified=" + format(lastModified) + "; id=" + getId() + "}";
	}

	private static String format(long time) {
		return new SimpleDateFormat(DATE_FORMAT).format(new Date(time));
	}

	private static Date getStartDate(File file) throws Exception {
		// Takes the first 23 characters, the length of the pattern; an empty file, a shorter first
		// line or unparsable text makes the constructor throw.
		String str = getFirstLine(file).substring(0, DATE_FORMAT.length());
		return new SimpleDateFormat(DATE_FORMAT).parse(str);
	}

	private static String getFirstLine(File file) throws IOException {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			return br.readLine();
		} finally {
			IOUtils.closeQuietly(br);
		}
	}

}
