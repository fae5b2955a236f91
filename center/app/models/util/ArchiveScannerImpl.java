package models.util;

import com.talnolio.liverebel.util.AppXmlHandler;
import com.talnolio.liverebel.util.AppXmlParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import models.Archive;
import models.FastResource;
import models.Resource;
import models.Version;

import org.apache.commons.io.IOUtils;
import org.zeroturnaround.zip.ZipUtil;

import play.Logger;
import play.db.jpa.JPA;
import play.db.jpa.JPAPlugin;

/**
 * Scans a version's archive into Resource rows, one per entry, with the entries of managed nested
 * archives (modules of an EAR, libraries) below their archive. Those nested entries are copied
 * into the version's cache archives under their full paths, where Resource reads them. Play's
 * enhancers are bypassed for this class (BypassEnhancerPlugin): it opens its transaction itself.
 */
public class ArchiveScannerImpl {

    /**
     * Why a nested archive is not managed; the key names its message.
     */
    public enum ArchiveNotManagedReason {
        NOT_A_MODULE("resource.archive.notmanaged.notModule"),
        NOT_A_LIBRARY("resource.archive.notmanaged.notLibrary");

        private final String messageKey;

        private ArchiveNotManagedReason(String messageKey) {
            this.messageKey = messageKey;
        }

        public String getMessageKey() {
            return messageKey;
        }
    }

    private final Version version;
    private final ZipOutputStream cachedFiles;
    private final ZipOutputStream cachedArchives;
    private final List<String> modulePaths;
    private final Map<String, FastResource> resources = new LinkedHashMap<String, FastResource>();

    private ArchiveScannerImpl(Version version, ZipOutputStream cachedFiles, ZipOutputStream cachedArchives, List<String> modulePaths) {
        this.version = version;
        this.cachedFiles = cachedFiles;
        this.cachedArchives = cachedArchives;
        this.modulePaths = modulePaths;
    }

    /**
     * An EAR's top-level archive is managed when application.xml lists it as a module (or lists
     * none); any other archive when it lies in a lib directory.
     */
    public static ArchiveNotManagedReason canBeManagedArchive(String fullPath, String appType, List<String> modulePaths) {
        int slash = fullPath.lastIndexOf('/');
        if ("ear".equalsIgnoreCase(appType) && slash == -1) {
            return modulePaths == null || modulePaths.contains(fullPath) ? null : ArchiveNotManagedReason.NOT_A_MODULE;
        }
        String dir = slash == -1 ? "" : fullPath.substring(0, slash);
        return dir.equals("lib") || dir.endsWith("/lib") ? null : ArchiveNotManagedReason.NOT_A_LIBRARY;
    }

    public static void scan(String versionId) throws IOException {
        JPAPlugin.startTx(false);
        try {
            Version version = JPA.em().find(Version.class, versionId);
            Version.setScanning(true, versionId);
            Resource.deleteAll(version);
            scan(version);
            Version.setScanning(false, versionId);
            Version.setScanned(true, versionId);
            JPAPlugin.closeTx(false);
        } finally {
            JPAPlugin.closeTx(true);
        }
    }

    private static void scan(Version version) throws IOException {
        Archive archive = version.getArchive();
        ZipFile zip = new ZipFile(archive.getFile());
        ZipOutputStream cachedFiles = null;
        ZipOutputStream cachedArchives = null;
        try {
            cachedFiles = new ZipOutputStream(new FileOutputStream(archive._getCachedFiles()));
            cachedArchives = new ZipOutputStream(new FileOutputStream(archive._getCachedArchives()));
            List<String> modules = findModules(zip);
            ArchiveScannerImpl scanner = new ArchiveScannerImpl(version, cachedFiles, cachedArchives, modules);
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
                ZipEntry entry = en.nextElement();
                scanner.add(null, entry, modules != null && modules.contains(entry.getName()), zip.getInputStream(entry));
            }
            scanner.linkParents();
            // A cache archive needs an entry to be a valid zip.
            cachedFiles.putNextEntry(new ZipEntry("/"));
            cachedArchives.putNextEntry(new ZipEntry("/"));
            Logger.debug("Scanned %d resources of %s.", scanner.resources.size(), version);
        } finally {
            ZipUtil.closeQuietly(zip);
            IOUtils.closeQuietly(cachedFiles);
            IOUtils.closeQuietly(cachedArchives);
        }
    }

    /**
     * The modules that an EAR's application.xml lists, or null.
     */
    private static List<String> findModules(ZipFile zip) throws IOException {
        ZipEntry entry = zip.getEntry("META-INF/" + AppXmlParser.APPLICATION_XML);
        if (entry == null) {
            return null;
        }
        final List<String> result = new ArrayList<String>();
        AppXmlParser.parse(IOUtils.toByteArray(zip.getInputStream(entry)), new AppXmlHandler() {
            public void displayName(String displayName) {
            }

            public void description(String description) {
            }

            public void ejb(String filename) {
                result.add(filename);
            }

            public void java(String filename) {
                result.add(filename);
            }

            public void web(String webUri, String contextRoot) {
                result.add(webUri);
            }
        });
        return result;
    }

    /**
     * Adds the entry, given inside the archive resource (null for the version's own archive);
     * a managed archive's entries follow.
     */
    private void add(FastResource archive, ZipEntry entry, boolean isModule, InputStream in) throws IOException {
        byte[] bytes = null;
        if (archive != null && !entry.isDirectory()) {
            // Entries read from a stream may not know their size and CRC yet.
            bytes = IOUtils.toByteArray(in);
            CRC32 crc = new CRC32();
            crc.update(bytes);
            entry.setSize(bytes.length);
            entry.setCrc(crc.getValue());
        }
        FastResource resource = new FastResource(version, archive, isModule, entry);
        resources.put(resource.fullPath, resource);
        if (resource.isArchive) {
            boolean managed = canBeManagedArchive(resource.fullPath, version.application.type, modulePaths) == null;
            resource.setManaged(managed);
            if (managed) {
                if (bytes == null) {
                    bytes = IOUtils.toByteArray(in);
                } else {
                    cache(cachedArchives, resource.fullPath, bytes);
                }
                ZipInputStream nested = new ZipInputStream(new ByteArrayInputStream(bytes));
                for (ZipEntry child = nested.getNextEntry(); child != null; child = nested.getNextEntry()) {
                    add(resource, child, false, nested);
                }
                return;
            }
        }
        if (archive != null) {
            cache(cachedFiles, resource.fullPath, bytes);
        }
    }

    private static void cache(ZipOutputStream out, String path, byte[] bytes) throws IOException {
        out.putNextEntry(new ZipEntry(bytes == null ? path + "/" : path));
        if (bytes != null) {
            out.write(bytes);
        }
        out.closeEntry();
    }

    /**
     * Links each resource to the directory (or archive) that holds it, making the directories that
     * the archives leave out.
     */
    private void linkParents() {
        for (FastResource resource : new ArrayList<FastResource>(resources.values())) {
            FastResource child = resource;
            for (int slash = child.fullPath.lastIndexOf('/'); slash > 0; slash = child.fullPath.lastIndexOf('/')) {
                String parentPath = child.fullPath.substring(0, slash);
                FastResource parent = resources.get(parentPath);
                boolean linked = parent != null;
                if (parent == null) {
                    FastResource archive = findArchive(parentPath);
                    String entryName = archive == null ? parentPath : parentPath.substring(archive.fullPath.length() + 1);
                    parent = new FastResource(version, archive, false, new ZipEntry(entryName + "/"));
                    resources.put(parent.fullPath, parent);
                }
                FastResource.setParent(child.id, parent.id);
                if (linked) {
                    break;
                }
                child = parent;
            }
        }
    }

    private FastResource findArchive(String path) {
        for (int slash = path.lastIndexOf('/'); slash > 0; slash = path.lastIndexOf('/', slash - 1)) {
            FastResource candidate = resources.get(path.substring(0, slash));
            if (candidate != null && candidate.isArchive) {
                return candidate;
            }
        }
        return null;
    }
}
