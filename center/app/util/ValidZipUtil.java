/*
 * Offers two tests of whether a file is a zip archive. isZip streams the file and succeeds when a
 * first entry can be read, while isValidZip opens it as a ZipFile, which reads the archive's
 * directory, and turns any IOException into false.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import play.Logger;

public class ValidZipUtil {
    public static boolean isZip(File file) throws IOException {
        boolean result = false;

        ZipInputStream is = null;
        try {
            is = new ZipInputStream(new FileInputStream(file));
            ZipEntry entry = is.getNextEntry();
            // A stream whose start is not a zip entry yields null here, so the result stays false.
            if (entry != null) {
                Logger.trace("Found entry '%s' from '%s'.", entry, file);
                result = true;
                entry.clone();
            }
        } finally {
            IOUtils.closeQuietly(is);
        }

        return result;
    }

    public static boolean isValidZip(File file) throws IOException {
        boolean result = false;

        try {
            new ZipFile(file).close();
            result = true;
        } catch (IOException e) {
            // ignore
        }

        return result;
    }
}
