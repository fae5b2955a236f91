package models;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

import jobs.archive.ArchiveDiffer;

import org.apache.commons.io.FileUtils;

import util.ArchiveNamesUtil;
import util.DataDir;
import util.MiscUtil;

/**
 * The changes from one version's archive to another's, kept as a diff archive in data/diffs and
 * made by ArchiveDiffer.
 */
public class ArchiveDiff {

    private static final File DIR = DataDir._getSubDir("diffs");

    public Version fromVersion;
    public Version toVersion;
    public File zipDiffArchive;
    public boolean ready;

    public ArchiveDiff(Version fromVersion, Version toVersion) {
        this.fromVersion = fromVersion;
        this.toVersion = toVersion;
        this.zipDiffArchive = new File(DIR, ArchiveNamesUtil.getDiffArchiveName(fromVersion, toVersion));
        this.ready = zipDiffArchive.isFile();
    }

    /**
     * Returns once the diff archive exists, making it first if needed.
     */
    public void ready() {
        if (ready) {
            return;
        }
        try {
            ArchiveDiffer.add(this).future.get();
        } catch (Exception e) {
            throw MiscUtil.rethrow(e);
        }
        if (!ready) {
            throw new IllegalStateException("Could not make " + zipDiffArchive);
        }
    }

    /**
     * Deletes the diff archives from and to the version.
     */
    public static void delete(Version version) {
        for (final boolean from : new boolean[] { true, false }) {
            final Pattern pattern = Pattern.compile(ArchiveNamesUtil.getDiffArchiveRegexp(version, from));
            File[] files = DIR.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return pattern.matcher(file.getName()).matches();
                }
            });
            if (files != null) {
                for (File file : files) {
                    FileUtils.deleteQuietly(file);
                }
            }
        }
    }
}
