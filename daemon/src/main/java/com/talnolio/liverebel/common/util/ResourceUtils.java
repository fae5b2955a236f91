package com.talnolio.liverebel.common.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Helpers for resource URLs, such as "jar:file:/path/app.jar!/com/Example.class".
 */
public class ResourceUtils {

    private static final String JAR_URL_SEPARATOR = "!/";

    public static boolean isJarURL(URL url) {
        return "jar".equals(url.getProtocol());
    }

    /**
     * "jar:file:/path/app.jar!/com/Example.class" gives "file:/path/app.jar".
     */
    public static URL extractJarFileURL(URL jarUrl) {
        String file = jarUrl.getFile();
        int separator = file.indexOf(JAR_URL_SEPARATOR);
        if (separator != -1) {
            file = file.substring(0, separator);
        }
        try {
            return new URL(file);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Not a jar URL: " + jarUrl);
        }
    }

    /**
     * Escaped characters such as "%20" are decoded.
     */
    public static File getFile(URL url) {
        try {
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            return new File(url.getFile());
        }
    }
}
