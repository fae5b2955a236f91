package util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Comparator;

import models.Version;

@SuppressFBWarnings(
    value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE",
    justification = "at the moment there is no need to make Comparator Serializable")
public class VersionNumberComparator implements Comparator {
    public static int compare(Version o1, Version o2) {
        String versionNumber1 = o1.getVersionInfo().versionId;
        String versionNumber2 = o2.getVersionInfo().getVersionId();

        // Each run of digits is one part and the parts compare as numbers from the left, so "1.10"
        // sorts between "1.9" and "2.0", and "1.0" below "1.0.1".
        versionNumber1 = versionNumber1.replaceAll("[^0123456789]+", " ").trim();
        versionNumber2 = versionNumber2.replaceAll("[^0123456789]+", " ").trim();
        String[] parts1 = versionNumber1.split(" ");
        String[] parts2 = versionNumber2.split(" ");

        try {
            for (int i = 0; i < parts1.length && i < parts2.length; i++) {
                int result = Integer.valueOf(parts1[i]).compareTo(Integer.valueOf(parts2[i]));
                if (result != 0) {
                    return result;
                }
            }
        } catch (NumberFormatException e) {
            // Reached when a version has no digits or a part exceeds int range. The digits then
            // compare as strings, so "" sorts first.
            return versionNumber1.compareTo(versionNumber2);
        }

        return parts1.length - parts2.length;
    }

    @Override
    public int compare(Object o1, Object o2) {
        Version ver1 = (Version) o1;
        Version ver2 = (Version) o2;
        return compare(ver1, ver2);
    }
}
