/*
 * Collects update scripts for an event type by scanning every entry of a ZIP archive. An entry
 * matches when its path starts with the configured prefix, then the lowercased type name or one of
 * its aliases, then a slash. Undo scripts use the same path with "-undo" after the name. Each
 * match becomes a Script named by the entry's file name, and its source points back to that
 * archive entry. A store is fixed as global or not when it is built, and getScripts throws if
 * asked for the other kind.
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
import java.util.zip.ZipEntry;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Scripts are defined as ZIP entries with prefixes like "liverebel/update-scripts/&lt;type&gt;/".
 */
public class ArchiveBasedUpdateScriptStore implements UpdateScriptStore {

  private static final Logger log = LoggerFactory.getLogger(ArchiveBasedUpdateScriptStore.class);

  public static final String DEFAULT_ENTRY_PATH_PREFIX = "liverebel/update-scripts/";
  private static final String UNDO_SUFFIX = "-undo";
  private final File oldArchive;
  private final File newArchive;
  private final String entryPathPrefix;
  private final boolean global;

  public ArchiveBasedUpdateScriptStore(File oldArchive, File newArchive) {
    this(oldArchive, newArchive, DEFAULT_ENTRY_PATH_PREFIX, false);
  }

  /**
   * The prefix must end in '/', because matching appends the type name straight onto it; "a/b"
   * plus "start/" would give "a/bstart/".
   */
  public ArchiveBasedUpdateScriptStore(File oldArchive, File newArchive, String entryPathPrefix, boolean global) {
    if (!entryPathPrefix.endsWith("/")) {
      throw new IllegalArgumentException(
          "Please make entryPathPrefix (which is " + entryPathPrefix + " right now) to end with a '/', it'll be much easier for all of us!");
    }
    this.global = global;
    this.oldArchive = oldArchive;
    this.newArchive = newArchive;
    this.entryPathPrefix = entryPathPrefix;
  }

  public Collection getScripts(ScriptEventType type, boolean global) {
    if (global != this.global) {
      throw new IllegalArgumentException("Globality of this script store is different from what you ask for.");
    }
    final File archive = isFromOldArchive(type) ? oldArchive : newArchive;
    final ArrayList scripts = new ArrayList();

    // The type name comes first, then its aliases, so each entry is tested against the type and
    // then each alias in turn.
    final List entryPrefixes = new ArrayList();
    entryPrefixes.add(type.getType());
    entryPrefixes.addAll(Arrays.asList(type.getAliases()));
    log.debug("Getting scripts for type " + type.getType() + ", suitable entryPrefixes are " + entryPathPrefix + entryPrefixes);

    ZipUtil.iterate(archive, new ZipEntryCallback() {
      public void process(InputStream is, ZipEntry entry) throws IOException {
        for (Iterator i = entryPrefixes.iterator(); i.hasNext();) {
          // Only the type and alias names are lowercased, not the entry names. For a type whose
          // getType() is "Start" and the default prefix, the test is
          // "liverebel/update-scripts/start/", which "liverebel/update-scripts/Start/x.sh" does
          // not match.
          String prefix = entryPathPrefix + ((String) i.next()).toLowerCase() + "/";
          if (entry.getName().startsWith(prefix)) {
            // FilenameUtils.getName keeps only the last path segment, so entries nested deeper
            // match too: "liverebel/update-scripts/start/db/init.sql" yields a script named
            // "init.sql".
            Script script = new Script(FilenameUtils.getName(entry.getName()), new ArchiveEntryScriptSource(archive, entry.getName()));
            log.debug("Adding a script " + script + ", for prefix = " + prefix);
            scripts.add(script);
          }
        }
      }
    });
    // Scripts come in the order ZipUtil.iterate reports the entries, and the list is empty when
    // nothing matches.
    return scripts;
  }

  public Collection getUndoScripts(ScriptEventType type, boolean global) {
    final File archive = isFromOldArchive(type) ? oldArchive : newArchive;
    final ArrayList scripts = new ArrayList();

    final List entryPrefixes = new ArrayList();
    entryPrefixes.add(type.getType());
    entryPrefixes.addAll(Arrays.asList(type.getAliases()));
    log
        .debug("Getting scripts for type " + type.getType() + UNDO_SUFFIX + ", suitable entryPrefixes are " + entryPathPrefix + entryPrefixes);

    ZipUtil.iterate(archive, new ZipEntryCallback() {
      public void process(InputStream is, ZipEntry entry) throws IOException {
        for (Iterator i = entryPrefixes.iterator(); i.hasNext();) {
          // With the default prefix and type "Start", this tests
          // "liverebel/update-scripts/start-undo/", which the prefix used by getScripts cannot
          // match because it ends in "start/".
          String prefix = entryPathPrefix + ((String) i.next()).toLowerCase() + UNDO_SUFFIX + "/";
          if (entry.getName().startsWith(prefix)) {
            Script script = new Script(FilenameUtils.getName(entry.getName()), new ArchiveEntryScriptSource(archive, entry.getName()));
            log.trace("Adding a script " + script + ", for prefix = " + prefix);
            scripts.add(script);
          }
        }
      }
    });
    return scripts;
  }

  private boolean isFromOldArchive(ScriptEventType type) {
    return false;
  }

  public String toString() {
    return "ArchiveBasedUpdateScriptStore(" + oldArchive.getAbsolutePath() + ", " + newArchive.getAbsolutePath() + ")";
  }

  public String getDescription() {
    return null;
  }

}
