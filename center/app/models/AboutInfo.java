/*
 * Holds the application's name, version, run mode and start time in one instance that is built
 * eagerly when the class initializes, so every value is read from Play once and later
 * configuration changes are not seen. The version comes from the configured application.version
 * unless the build left the literal placeholder in place; in that case it falls back to the first
 * version element in pom.xml, and then to "unknown".
 */
package models;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

import play.Logger;
import play.Play;

public class AboutInfo {

    private static final AboutInfo INSTANCE = new AboutInfo();

    private final String name;
    private final String version;
    private final String mode;
    private final long startedAt;

    public static AboutInfo getInstance() {
        return INSTANCE;
    }

    private AboutInfo() {
        name = Play.configuration.getProperty("application.name");
        version = findVersion();
        mode = Play.mode.toString();
        startedAt = Play.startedAt;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMode() {
        return mode;
    }

    public long getStartedAt() {
        return startedAt;
    }

    private static String findVersion() {
        String result = Play.configuration.getProperty("application.version");
        // Only the exact placeholder triggers the fallback; a missing property is null, does not
        // match, and is returned as null.
        if ("@VERSION@".equals(result)) {
            result = extractPomXmlVersion();
            if (result == null) {
                result = "unknown";
            }
        }
        return result;
    }

    private static String extractPomXmlVersion() {
        try {
            File file = Play.getFile("pom.xml");
            String str = FileUtils.readFileToString(file);
            // Yields the text between the first version tags in the file, or null if there are
            // none; any read or lookup failure is logged and also gives null, which findVersion
            // turns into "unknown".
            return StringUtils.substringBetween(str, "<version>", "</version>");
        } catch (Exception ex) {
            Logger.error(ex, "Failed to extract pom.xml version:");
            return null;
        }
    }

}
