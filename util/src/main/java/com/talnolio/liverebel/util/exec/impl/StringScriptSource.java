package com.talnolio.liverebel.util.exec.impl;

import com.talnolio.liverebel.util.exec.ScriptSource;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the script text in memory, so getSource does no I/O.
 */
public class StringScriptSource implements ScriptSource {
	private static final Logger log = LoggerFactory.getLogger(StringScriptSource.class);
	
	private final String source;

	public StringScriptSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	public boolean fillFile(File file) throws IOException {
		// Written with the platform default encoding; a null source is passed to writeStringToFile
		// as it is.
		FileUtils.writeStringToFile(file, source);
		return true;
	}

	public boolean isValidSource() {
		// A script is valid whenever the text is non-null; empty text is still valid.
		return source != null;
	}
}
