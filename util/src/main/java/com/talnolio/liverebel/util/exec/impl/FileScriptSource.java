package com.talnolio.liverebel.util.exec.impl;

import com.talnolio.liverebel.util.exec.ScriptSource;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Reads a script from a file on disk each time it is asked.
 */
public class FileScriptSource implements ScriptSource {
	
	private final File file;

	public FileScriptSource(File file) {
		this.file = file;
	}

	public String getSource() throws IOException {
		// With no charset given, this decodes with the platform default.
		return FileUtils.readFileToString(file);
	}

	public boolean fillFile(File file) throws IOException {
		FileUtils.copyFile(this.file, file);
		// Reports true once the copy completes; a failed copy throws instead.
		return true;
	}

	public boolean isValidSource() {
		return file.exists();
	}
}
