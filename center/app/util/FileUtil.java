package util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import play.Logger;

public class FileUtil {

    public static String newline = System.getProperty("line.separator");

    /**
     * Copies file content to destination (destination will be recreated).
     *
     * @param srcFile
     * @param destFile
     * @return same as {@link IOUtils#copy(InputStream, OutputStream)}
     * @throws IOException
     */
    public static int copyFile(File srcFile, File destFile) throws IOException {
        return copyFile(srcFile, destFile, false);
    }

    /**
     * Copies file content to destination.
     *
     * @param srcFile
     * @param destFile
     * @param append
     * @return same as {@link IOUtils#copy(InputStream, OutputStream)}
     * @throws IOException
     */
    public static int copyFile(File srcFile, File destFile, boolean append) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            // Without append, an existing destination is truncated. IOUtils.copy returns -1 when
            // more than Integer.MAX_VALUE bytes were copied.
            out = new FileOutputStream(destFile, append);
            return IOUtils.copy(in, out);
        } finally {
            // Both streams are closed even if opening the output fails after the input was opened.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Moves the original file to destination.
     *
     * @param srcFile
     * @param destFile
     * @throws IOException
     */
    @SuppressFBWarnings(value = "DE_MIGHT_IGNORE", justification = "exception intentionally ignored")
    public static void moveFile(File srcFile, File destFile) throws IOException {
        // renameTo can fail, for example across filesystems, so the fallback is copy then delete.
        boolean moved = srcFile.renameTo(destFile);
        if (!moved) {
            copyFile(srcFile, destFile);
            // If the source cannot be deleted, the copy is removed so the file does not end up in
            // two places. A failure to remove it is ignored, so the IOException still names the
            // source.
            if (!srcFile.delete()) {
                try {
                    destFile.delete();
                } catch (Exception e) {
                }
                throw new IOException("Failed to delete original file '" + srcFile + "' after copy to '" + destFile + "'");
            }
        }
    }

    /**
     * Prepares given directory (file in its terms) and returns it.
     *
     * @param dir
     * @return
     */
    public static File prepareDirectory(File dir) {
        // An existing directory is returned unchanged; missing parents are created by mkdirs.
        if (dir.isFile()) {
            throw new IllegalStateException("Directory '" + dir + "' is a file.");
        } else if (!dir.exists()) {
            final boolean mkdirs = dir.mkdirs();
            if (!mkdirs) {
                throw new IllegalStateException("Could not create directory '" + dir + "'.");
            }
        }
        return dir;
    }

    /**
     * Java file delete.
     *
     * @param filename
     * @return
     */
    public static boolean delete(String filename) {
        return FileUtils.deleteQuietly(new File(filename));
    }

    /**
     * Read the full contents of the file.
     *
     * @param filename
     * @return
     */
    public static String read(String filename) {
        try {
            // Uses the platform default charset. Read failures return null instead of throwing.
            return FileUtils.readFileToString(new File(filename));
        } catch (IOException e) {
            Logger.debug(e, "Unable to read file = " + filename);
        }

        return null;
    }

    /**
     * Write the contents out to disk.
     *
     * @param filename
     * @param data
     * @return
     */
    public static File write(String filename, String data) {
        try {
            File f = new File(filename);
            // Uses the platform default charset; returns null on failure.
            FileUtils.writeStringToFile(f, data);
            return f;
        } catch (IOException e) {
            Logger.debug(e, "Unable to read file = " + filename);
        }

        return null;
    }

    /** Returns the path of the file relative to the current working directory.
     *
     * @param file
     * @return
     */
    public static String getRelativePath(File file) {
        File base = new File(".");
        // If the file is not under the working directory, URI.relativize returns its URI
        // unchanged, so the result is an absolute path.
        return base.toURI().relativize(file.toURI()).getPath();
    }

}
