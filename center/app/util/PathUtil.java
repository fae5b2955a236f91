package util;

/** Helpers for constructing relative and absolute paths.
 *
 */
public class PathUtil {

    private final static char SEPARATOR = '/';
    private static final String DOTS = "...";

    /**
     * Reduces the path length (in characters) to fit the given max length.
     *
     * It replaces directories with dots (...) until the total length gets smaller than the given maximum.
     * If all directories have been replaced, the leading prefix is dropped as well; if the result
     * is still too long, the beginning of the path is cut off.
     *
     * @param path
     * @param maxLength
     * @return
     */
    public static String shorten(String path, int maxLength) {
        if (path == null) {
            return path;
        }
        int length = path.length();
        if (length <= maxLength) {
            return path;
        }
        // Without any separator, the beginning of the string is cut instead.
        int pos = path.indexOf(SEPARATOR);
        if (pos == -1) {
            return shortenString(path, maxLength);
        }

        // Keeps the first segment and its slash, then replaces ever more directories with dots.
        // Example: "a/bb/cc/file.txt" with maxLength 12 tries "a/.../bb/cc/file.txt" (20),
        // "a/.../cc/file.txt" (17) and "a/.../file.txt" (14). pos then becomes -1, the prefix is
        // dropped, and ".../file.txt" (12) is returned.
        String prefix = path.substring(0, pos + 1);
        String result = path;

        // A path starting with '/' has pos 0, so no directories are replaced and it falls through
        // to shortenString.
        while ((pos > 0) && ((result = prefix + DOTS + path.substring(pos)).length() > maxLength)) {
            pos = path.indexOf(SEPARATOR, pos + 1);
        }
        if (pos == -1) {
            result = result.substring(prefix.length());
        }

        // finally shorten the string (if needed)
        if (result.length() > maxLength) {
            // Applied to the original path, not to the partly shortened result.
            result = shortenString(path, maxLength);
        }

        return result;
    }

    /**
     * Shortens the string by replacing its beginning with dots.
     *
     * @param str
     * @param maxLength
     * @return
     */
    private static String shortenString(String str, int maxLength) {
        // Keeps the last maxLength-3 characters: "abcdefghij" with maxLength 8 gives "...fghij".
        // Requires 3 <= maxLength < str.length(), otherwise substring throws.
        return DOTS + str.substring(DOTS.length() + str.length() - maxLength);
    }


}
