package com.talnolio.liverebel.util.exec.impl;

import com.talnolio.liverebel.util.exec.ScriptSource;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.zip.ZipUtil;

/**
 * Reads a script from one entry of a zip archive each time it is asked, rather than holding the
 * text.
 */
public class ArchiveEntryScriptSource implements ScriptSource {
	
	/**
	 * Used when no charset was given, which is always the case with the two-argument constructor.
	 */
	private static final String DEFAULT_CHARSET = "UTF-8";

	private final File archive;
	private final String entryName;
	private String charset;
	
	public ArchiveEntryScriptSource(File archive, String entryName) {
		this.archive = archive;
		this.entryName = entryName;
	}

	public ArchiveEntryScriptSource(File archive, String entryName, String charset) {
		this.archive = archive;
		this.entryName = entryName;
		this.charset = charset;
	}



	public String getSource() throws IOException {
		byte[] entryBytes = ZipUtil.unpackEntry(archive, entryName);
		// A missing entry gives null from unpackEntry, which is reported as an IOException instead
		// of returning empty text.
		if (entryBytes == null) {
			throw new IOException("Cannot find entry "+entryName+" in the archive "+archive);
		} else if (charset == null) {
			return new String(entryBytes, DEFAULT_CHARSET);
		} else {
			return new String(entryBytes, charset);
		}
	}
	
	
	public String toString() {
		// isValidSource opens the archive, so each toString call reads the zip file.
		return "ArchiveEntryScriptSource [archive=" + archive.getAbsolutePath() + ", entryName=" + entryName + ", valid=" + isValidSource() + "]";
	}

	public boolean fillFile(File file) throws IOException {
		// Returns unpackEntry's result, which is false when the entry is not in the archive.
		return ZipUtil.unpackEntry(archive, entryName, file);
	}
	
	public boolean isValidSource() {
		return ZipUtil.containsEntry(archive, entryName);
	}
}
