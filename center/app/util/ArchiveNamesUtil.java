package util;

import models.Application;
import models.Version;

import org.apache.commons.codec.digest.DigestUtils;

/** Helpful methods for converting {@link Application}, {@link Version} etc. objects and attributes into resource ids, filenames etc.
 *
 */
public class ArchiveNamesUtil {

    /**
     * Replaces all non-alphanumeric characters with '-' and appends
     * <ul>
     *  <li>hyphen</li>
     *  <li>hex value of md5 hash of the parameter</li>
     * </ul>
     * <p>
     * (E.g. "something-{@link DigestUtils#md5Hex(String)}")
     *
     * @param name
     * @return
     */
    public static String sanitize(String name) {
        // Non-alphanumeric characters become '-', so different names can collapse to the same text
        // ("a.b" and "a_b" both give "a-b"). The md5 of the unmodified name is appended to keep
        // such names distinct.
        StringBuffer sb = new StringBuffer(name);
        for (int i = 0; i < sb.length(); i++) {
            if (!Character.isLetterOrDigit(sb.charAt(i))) {
                sb.setCharAt(i, '-');
            }
        }
        sb.append("-");
        sb.append(DigestUtils.md5Hex(name));
        return sb.toString();
    }

    /**
     * Format: %s-%s.%s (applicationId, versionId, type)
     *
     * @param ver
     * @return
     */
    public static String getArchiveName(Version ver) {
        // The application type is used unsanitized as the file extension, unlike in the diff
        // names.
        return String.format("%s-%s.%s", sanitize(ver.application.id), sanitize(ver.versionId), ver.application.type);
    }

    /**
     * Format: %s-%s-metadata.txt (applicationId, versionId)
     *
     * @param ver
     * @return
     */
    public static String getArchiveMetadataName(Version ver) {
        return String.format("%s-%s-metadata.txt", sanitize(ver.application.id), sanitize(ver.versionId));
    }

    /**
     * Format: %s.%s_%s_%s.diff (applicationId, appType, verFrom, verTo)
     *
     * @param from
     * @param to
     * @return
     */
    public static String getDiffArchiveName(Version from, Version to) {
        Application app = from.application;
        return String.format("%s.%s_%s_%s.diff",
                sanitize(app.id), sanitize(app.type), sanitize(from.versionId), sanitize(to.versionId));
    }

    /**
     * Builds a regular expression matching names produced by getDiffArchiveName. With from=true
     * the given version is the start and any end version matches; with false it is the reverse.
     * Sanitized parts hold only letters, digits and '-', so only the literal dots need escaping.
     */
    public static String getDiffArchiveRegexp(Version ver, boolean from) {
        Application app = ver.application;
        if (from) {
            return String.format("%s\\.%s_%s_%s\\.diff",
                    sanitize(app.id), sanitize(app.type), sanitize(ver.versionId), ".*");
        } else {
            return String.format("%s\\.%s_%s_%s\\.diff",
                    sanitize(app.id), sanitize(app.type), ".*", sanitize(ver.versionId));
        }
    }
}
