package com.talnolio.liverebel.common.remote.commands;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reports EOF once the given number of bytes has been read, even if the underlying stream has
 * more.
 */
class BoundedInputStream extends FilterInputStream {

    /** Remaining number of bytes that can be read. */
    private long remaining;

    /**
     * Constructs an input stream with given maximum length of content.
     * 
     * @param in Underlying input stream.
     * @param length Length limitation.
     */
    public BoundedInputStream(InputStream in, long length) {
        super(in);
        remaining = length;
    }

    /**
     * @see java.io.FilterInputStream#read()
     */
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1; // EOF
        }
        int read = super.read();
        if (read != -1) {
            remaining -= 1;
        }
        return read;
    }


    /**
     * @see java.io.FilterInputStream#read(byte[])
     */
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * @see FilterInputStream#read(byte[], int, int)
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1; // EOF
        }

        // The cast cannot overflow, since remaining is smaller than len, which is an int.
        if (remaining < len) {
            len = (int) remaining;
        }

        int read = super.read(b, off, len);
        if (read != -1) {
            // Only bytes actually read are counted, so after a short read the rest stays
            // available.
            remaining -= read;
        }
        return read;
    }
}
