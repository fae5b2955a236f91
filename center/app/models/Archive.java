package models;

import java.io.File;

import org.apache.commons.io.FileUtils;

import util.ArchiveNamesUtil;
import util.DataDir;

/**
 * Files for a given version :
 * the archive itself, its metadata and its cache files
 */
public class Archive {

    /**
     * Every version's files share this one directory, kept apart by the names ArchiveNamesUtil
     * gives them.
     */
    private static final File DIR = DataDir._getSubDir("archives");

    private File archiveFile;
    private File metadataFile;
    private File cachedFiles;
    private File cachedArchives;

    public Archive(Version ver) {
        archiveFile = new File(DIR, ArchiveNamesUtil.getArchiveName(ver));
        metadataFile = new File(DIR, ArchiveNamesUtil.getArchiveMetadataName(ver));
        // Cache files sit beside the archive and differ only by suffix, e.g. "x.zip" gives
        // "x.zip.cache1" and "x.zip.cache2".
        cachedFiles = new File(archiveFile.getPath() + ".cache1");
        cachedArchives = new File(archiveFile.getPath() + ".cache2");
    }


    public File getFile() {
        return archiveFile;
    }

    /**
     * File with resources' metadata corresponding to {@link #getFile()}
     */
    public File getMetadataFile() {
        return metadataFile;
    }

    /**
     * @return Cached files of this archive
     */
    public File _getCachedFiles() {
        return cachedFiles;
    }

    public File _getCachedArchives() {
        return cachedArchives;
    }

    /**
     * @return The file to use (if needed) depending on the resource.
     */
    public File getFile(Resource resource) {
        // A resource with no enclosing archive comes from the archive itself; managed nested
        // archives use the second cache, all other nested files the first.
        if (resource.archive == null) {
            return archiveFile;
        } else if (resource.isArchive() && resource.isManaged) {
            return cachedArchives;
        } else {
            return cachedFiles;
        }
    }

    public void delete() {
        // deleteQuietly ignores missing files and errors, so this also works when only some of the
        // files exist.
        FileUtils.deleteQuietly(archiveFile);
        FileUtils.deleteQuietly(cachedFiles);
        FileUtils.deleteQuietly(cachedArchives);
        FileUtils.deleteQuietly(metadataFile);
    }
}
