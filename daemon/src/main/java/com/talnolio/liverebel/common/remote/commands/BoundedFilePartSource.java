package com.talnolio.liverebel.common.remote.commands;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.methods.multipart.PartSource;

/**
 * Offers the bytes of a file, from a given offset to its end, as a multipart part source.
 */
public class BoundedFilePartSource implements PartSource {

    /** File that data will be read from. */
    private final File file;

    /** File name of file with path information stripped. */
    private final String fileName;

    /** Position in the file to an offset of zero with respect to the actual file. */
    private final long offset;

    /** Length of this file part source. */
    private final long length;

    /** Empty byte array for empty input streams. */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Constructs part source from given offset to the end of the file.
     *
     * @param file Any existing, readable file.
     * @param offset Offset to given start point in the file. Must be positive.
     *
     * @throws FileNotFoundException when file does not exist, is not a normal file or is not readable.
     */
    public BoundedFilePartSource(File file, long offset) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException("File is not a normal file.");
        }

        if (!file.canRead()) {
            throw new FileNotFoundException("File is not readable.");
        }

        this.file = file;
        this.fileName = file.getName();
        this.offset = offset;
        // An offset past the end gives 0, never a negative length. For a 100-byte file, offset 30
        // gives 70 and offset 150 gives 0. The length is fixed here, even if the file changes
        // later.
        this.length = Math.max(file.length() - offset, 0);
    }

    /**
     * @see org.apache.commons.httpclient.methods.multipart.PartSource#getLength()
     */
    public long getLength() {
        return length;
    }

    /**
     * @see PartSource#getFileName()
     */
    public String getFileName() {
        // A placeholder name is used when the file has none.
        return (fileName == null) ? "noname" : fileName;
    }

    /**
     * @see PartSource#createInputStream()
     */
    public InputStream createInputStream() throws IOException {
        // An empty source never opens the file.
        if (length == 0) {
            return new ByteArrayInputStream(EMPTY_BYTES);
        }

        FileInputStream in = new FileInputStream(file);
        in.skip(offset);
        // The bound stops reading after length bytes, even if the file grew after construction.
        return new BufferedInputStream(new BoundedInputStream(in, length));
    }

    public String toString() {
        return "BoundedFilePartSource[" + fileName + ", " + offset + ", " + length + "]";
    }
}
