package models.util;

import com.talnolio.liverebel.util.LiveApplicationUtil;
import com.talnolio.liverebel.util.LiveRebelXml;
import com.talnolio.liverebel.util.OverrideLiveRebelXmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jobs.archive.ArchiveScanner;

import models.Application;
import models.Version;
import models.VersionInfo;
import models.exceptions.ArchiveException;
import models.exceptions.InvalidZipException;

import org.apache.commons.lang.StringUtils;
import org.zeroturnaround.zip.ZipUtil;

import util.BackgroundPlugin;
import util.FileUtil;
import util.StringUtil;
import util.ValidZipUtil;

/**
 * Checks uploaded archives and stores them as versions.
 */
public class ArchiveUtil {

    public static boolean validateValidZip(File file) throws IOException {
        return ValidZipUtil.isValidZip(file);
    }

    public static LiveRebelXml validate(File file) throws ArchiveException, IOException {
        return validate(file, null, null);
    }

    public static LiveRebelXml validate(File file, String appId) throws ArchiveException, IOException {
        return validate(file, appId, null);
    }

    /**
     * An archive that cannot be read yet (e.g. one still being copied) gives InvalidZipException.
     */
    public static LiveRebelXml validate(File file, String appId, String verId) throws ArchiveException, IOException {
        if (!validateValidZip(file)) {
            throw new InvalidZipException(String.format("'%s' is not a valid archive.", file.getName()));
        }
        LiveRebelXml xml;
        try {
            xml = LiveApplicationUtil.findLiveRebelXml(file);
        } catch (IllegalArgumentException e) {
            throw new ArchiveException("Invalid liverebel.xml: " + e.getMessage());
        }
        return validateXml(xml, appId, verId);
    }

    /**
     * The xml must name an application, and the given application and version when they are not
     * null.
     */
    public static LiveRebelXml validateXml(LiveRebelXml xml, String appId, String verId) throws ArchiveException {
        if (xml == null) {
            throw new ArchiveException("The archive did not contain a liverebel.xml file.");
        }
        if (StringUtils.isBlank(xml.getApplicationId())) {
            throw new ArchiveException("liverebel.xml file didn't contain application name.");
        }
        if (appId != null && !appId.equals(xml.getApplicationId())) {
            throw new ArchiveException(String.format("The archive is of application '%s', not '%s'.", xml.getApplicationId(), appId));
        }
        if (verId != null && !verId.equals(xml.getVersionId())) {
            throw new ArchiveException(String.format("The archive is of version '%s', not '%s'.", xml.getVersionId(), verId));
        }
        return xml;
    }

    /**
     * When liverebel.xml names no version, one is made from the time and written into a copy of
     * the archive, which is returned (the xml gets the version too); otherwise null.
     */
    public static File setVersionIfMissing(File file, LiveRebelXml xml) throws IOException {
        if (StringUtils.isNotBlank(xml.getVersionId())) {
            return null;
        }
        xml.setVersionId(StringUtil.formatAsTimestamp(System.currentTimeMillis()));
        return OverrideLiveRebelXmlUtil.addLiveRebelXml(file, xml);
    }

    /**
     * Moves the archive into the version's place and has it scanned once the current invocation
     * ends. A version of that id that already has its archive is refused.
     */
    public static Version store(File file, LiveRebelXml xml) throws ArchiveException, IOException {
        if (StringUtils.isBlank(xml.getVersionId())) {
            throw new ArchiveException("liverebel.xml file didn't contain application version.");
        }
        Application app = Application.getOrCreate(xml.getApplicationId(), getType(file));
        Version ver = Version.getOrCreate(app, xml.getVersionId());
        if (ver.available) {
            throw new ArchiveException(String.format("Version '%s' already exists.", xml.getVersionId()));
        }
        FileUtil.moveFile(file, ver.getArchive().getFile());
        ver.available = true;
        if (ver.added == null) {
            ver.added = new Date();
        }
        ver.save();
        final VersionInfo info = ver.getVersionInfo();
        BackgroundPlugin.add(new Runnable() {
            @Override
            public void run() {
                ArchiveScanner.add(info);
            }

            @Override
            public String toString() {
                return "Scan archive of " + info;
            }
        });
        return ver;
    }

    /**
     * "ear" for an archive with META-INF/application.xml, "war" for one with WEB-INF/ entries, else
     * "jar".
     */
    static String getType(File file) throws IOException {
        ZipFile zip = new ZipFile(file);
        try {
            if (zip.getEntry("META-INF/application.xml") != null) {
                return "ear";
            }
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
                if (en.nextElement().getName().startsWith("WEB-INF/")) {
                    return "war";
                }
            }
            return "jar";
        } finally {
            ZipUtil.closeQuietly(zip);
        }
    }
}
