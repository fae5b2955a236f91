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

        // Every non-digit is dropped, so "1.10" becomes 110 and "2.0" becomes 20, and 1.10 sorts
        // above 2.0.
        versionNumber1 = versionNumber1.replaceAll("[^0123456789]", "");
        versionNumber2 = versionNumber2.replaceAll("[^0123456789]", "");

        Integer first;
        Integer second;

        try {
            first = Integer.parseInt(versionNumber1);
            second = Integer.parseInt(versionNumber2);
        } catch (NumberFormatException e) {
            // Reached when a stripped string is empty or exceeds int range. The digits then
            // compare as strings, so "" sorts first.
            return versionNumber1.compareTo(versionNumber2);
        }

        return first.compareTo(second);
    }

    @Override
    public int compare(Object o1, Object o2) {
        Version ver1 = (Version) o1;
        Version ver2 = (Version) o2;
        return compare(ver1, ver2);
    }
}
