package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.channels.FileChannel;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.io.input.CountingInputStream;
import org.apache.commons.lang.StringEscapeUtils;

import play.Logger;

/** Helpful methods for escaping, reading strings etc.
 *
 */
public class StringEscapeUtil {

    private static final char CARRIAGE_RETURN = '\r';
    private static final char NEWLINE = '\n';

    /** HTML escape from offset to specified size or until end (whichever lower).
     * <p>
     * This also detects existence of new line at the end of the content.
     *
     * @param file
     * @param offset
     * @param length (0 equals the rest of the file)
     * @param out
     * @param startFromNewLine
     * @return bytes (from start of file) of maximum escaped text (same as offset, if no text was added)
     * @throws IOException
     */
    public static long write(File file, long offset, long length, Writer out, boolean startFromNewLine) throws IOException {
        FileInputStream is = null;
        BufferedReader reader = null;
        try {
            is = new FileInputStream(file);
            // A short skip is only logged; reading continues from wherever the stream is.
            long skipped = is.skip(offset);
            if (skipped != offset) {
                Logger.warn("skipped %d but needed to skip %d", skipped, offset);
            }
            // When the byte before offset is not a line end, the first line read is a partial line
            // and is dropped. The start of the file counts as a line start.
            boolean skipLine = startFromNewLine && !endedWithNewLine(is);
            // Wrapped after the skip and the check, so the count covers only bytes from offset on.
            CountingInputStream cis = new CountingInputStream(is);
            reader = new BufferedReader(new InputStreamReader(limit(cis, length), "UTF-8"));
            String line;
            boolean notFirst = false;
            // readLine strips terminators; '\n' is written between lines, so "\r\n" comes out as
            // '\n'.
            while ((line = reader.readLine()) != null) {
                if (notFirst) {
                    out.write(NEWLINE);
                } else if (skipLine) {
                    Logger.trace("Skipping first line: %s", line);
                    skipLine = false;
                    continue;
                }
                StringEscapeUtils.escapeHtml(out, line);
                notFirst = true;
            }
            // Counts every byte pulled from the file, including those buffered by the reader.
            // Example: offset 100 plus 50 bytes read gives 150, which can be passed as the next
            // offset.
            long total = offset + cis.getByteCount();
            // Restores the trailing line break that readLine dropped.
            if (cis.getByteCount() > 0 && endedWithNewLine(is)) {
                out.write(NEWLINE);
            }
            return total;
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Bounds the streams size in case length is bigger than 0
     * (otherwise stream is returned unchanged).
     *
     * @param in
     * @param length
     * @return length<=0 ? in : bounded in
     */
    private static InputStream limit(InputStream in, long length) {
        // length 0 or negative reads to the end of the file.
        return length > 0 ? new BoundedInputStream(in, length) : in;
    }

    /** Uggly low-level method to determine whether the content read so far ends with a newline.
     * <p>
     * Moves the file position two bytes back and re-reads them to check for the new line.
     *
     * @param is
     * @return true for both \r and \n
     * @throws IOException
     */
    private static boolean endedWithNewLine(FileInputStream is) throws IOException {
        FileChannel channel = is.getChannel();
        // Moves back up to two bytes and reads them, so the position ends where it started. At the
        // start of the file there is nothing before, which counts as a line start.
        long position = channel.position();
        if (position == 0) {
            return true;
        }
        channel.position(position - Math.min(position, 2));
        int lastButOne = position >= 2 ? is.read() : -1;
        int last = is.read();
        // A lone '\r' also counts as a line end.
        if (last == NEWLINE || last == CARRIAGE_RETURN) {
            return true;
        } else if (lastButOne == CARRIAGE_RETURN && last == NEWLINE) {
            return true;
        }
        return false;
    }

}
