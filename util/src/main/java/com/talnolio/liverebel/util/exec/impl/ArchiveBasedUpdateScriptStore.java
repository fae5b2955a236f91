/*
 * Finds update scripts in a zip archive by matching entry paths to a fixed prefix followed by the
 * event type name or one of its aliases, lowercased, with "-undo" added for undo scripts. Each
 * matching file entry becomes a Script named after the file's base name and backed by an
 * ArchiveEntryScriptSource, which reads that entry when asked. When both an old and a new archive
 * are given, an entry that the old archive also holds is skipped unless it sits under an "always"
 * folder. Hidden files, README files and .txt files are always skipped.
 */
package com.talnolio.liverebel.util.exec.impl;

import com.talnolio.liverebel.util.exec.Script;
import com.talnolio.liverebel.util.exec.ScriptEventType;
import com.talnolio.liverebel.util.exec.UpdateScriptStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Reads scripts from archive based on certain script type. It searches from folders with names similar to value of
 * {@link ScriptEventType#getType()} or {@link ScriptEventType#getAliases()}.<br/>
 */
public class ArchiveBasedUpdateScriptStore implements UpdateScriptStore {
	private static final Logger log = LoggerFactory.getLogger(ArchiveBasedUpdateScriptStore.class);

	public static final String DEFAULT_ENTRY_PATH_PREFIX = "liverebel/update-scripts/";
	public static final String DESCRIPTION_STRING = "ArchiveBasedUpdateScriptStore";

	private static final String UNDO_SUFFIX = "-undo";
	private static final String ALWAYS = "always";

	private final File oldArchive;
	private final File newArchive;
	private final String entryPathPrefix;
	/**
	 * A request is answered only when its globality equals this flag; otherwise getScriptsInternal
	 * throws.
	 */
	private final boolean global;

	/**
	 * Differential based scripts backed by archive.
	 */
	public ArchiveBasedUpdateScriptStore(File oldArchive, File newArchive) {
		this(oldArchive, newArchive, DEFAULT_ENTRY_PATH_PREFIX, false);
	}
	
	/**
	 * @throws IllegalArgumentException if entryPathPrefix has no forward slash at the end.
	 */
	public ArchiveBasedUpdateScriptStore(File oldArchive, File newArchive, String entryPathPrefix, boolean global) {
		// The prefix is joined directly to the type folder name, so without the slash
		// "liverebel/update-scripts" plus "deploy" would form a path that no entry matches. A null
		// prefix throws NullPointerException here.
		if (!entryPathPrefix.endsWith("/")) {
			throw new IllegalArgumentException("Please make entryPathPrefix (which is " + entryPathPrefix + " right now) to end with a '/', it'll be much easier for all of us!");
		}

		this.global = global;
		this.oldArchive = oldArchive;
		this.newArchive = newArchive;
		this.entryPathPrefix = entryPathPrefix;
	}
	
	
	
	public Collection getScripts(ScriptEventType type, boolean global) {
		return getScriptsInternal(type, global, false);
	}

	public Collection getUndoScripts(ScriptEventType type, boolean global) {
		return getScriptsInternal(type, global, true);
	}

	/**
	 * Notice that scripts get the name of the script file without any path!
	 * 
	 * @throws IllegalArgumentException if the requested globality differs from this store's
	 */
	private ArrayList getScriptsInternal(final ScriptEventType type, boolean global, final boolean undo) {
		if (global != this.global) throw new IllegalArgumentException("Globality of this script store is different from what you ask for.");

		// The new archive is searched whenever one is given. The old archive is used only when
		// newArchive is null, whatever the type.
		final File archive = isFromOldArchive(type) ? oldArchive : newArchive;

		final ArrayList scripts = new ArrayList();
		final List entryPrefixes = new ArrayList();
		
		// The type name and each alias give one candidate folder to match.
		entryPrefixes.add(type.getType());
		entryPrefixes.addAll(Arrays.asList(type.getAliases()));
		
		log.trace("Getting scripts for type "+type.getType() + (undo ? UNDO_SUFFIX : "")+", suitable entryPrefixes are "+entryPathPrefix+entryPrefixes);
		
		ZipUtil.iterate(archive, new ZipEntryCallback() {
			public void process(InputStream is, ZipEntry entry) throws IOException {
				for (Iterator entryPrefixesIterator = entryPrefixes.iterator(); entryPrefixesIterator.hasNext();) {
					// Example with the default prefix, a type "Deploy" and undo set:
					// "liverebel/update-scripts/deploy-undo/". Only the type part is lowercased;
					// the configured prefix and the entry names are compared case-sensitively.
					String prefix = entryPathPrefix + ((String) entryPrefixesIterator.next()).toLowerCase(Locale.ENGLISH) + (undo ? UNDO_SUFFIX : "") + '/';
	
					// startsWith also accepts files in subfolders below the type folder.
					if (!entry.isDirectory() && entry.getName().startsWith(prefix)
							&& !shouldIgnoreEntry(entry.getName(), prefix)) {
						// Only the base name is kept, so files with the same name in different
						// folders give scripts with equal names.
						String scriptName = FilenameUtils.getName(entry.getName());
						Script script = new Script(scriptName, new ArchiveEntryScriptSource(archive, entry.getName()));
						log.trace("Adding a script "+script + ", for prefix = "+prefix );
						scripts.add(script);
					}
				}
			}
		});

		return scripts;
	}

	private boolean isFromOldArchive(ScriptEventType type) {
		return newArchive == null;
	}

	public String toString() {
		return "ArchiveBasedUpdateScriptStore(" + (oldArchive == null ? "null" : oldArchive.getAbsolutePath()) + ", " + (newArchive == null ? "null" : newArchive.getAbsolutePath())	+ ")";
	}

	private boolean shouldIgnoreEntry(String name, String prefix) {
		String fileName = FilenameUtils.getName(name);
		if (fileName.startsWith(".") || fileName.equalsIgnoreCase("README") || fileName.endsWith(".txt")) {
			return true;
		}
		// With only one archive there is nothing to compare against, so every remaining script is
		// kept.
		if (oldArchive == null || newArchive == null) {
			return false;
		} else {
			// Checks the text right after the type folder. For example,
			// "liverebel/update-scripts/deploy/always/run.sh" is kept even if the old archive has
			// the same entry.
			boolean isInAlwaysDir = name.startsWith(ALWAYS, prefix.length());
			if (isInAlwaysDir) {
				return false;
			} else {
				// skip scripts already present in the old archive
				return ZipUtil.containsEntry(oldArchive, name);
			}
		}
	}

	public String getDescription() {
		return DESCRIPTION_STRING;
	}
}
