package com.talnolio.liverebel.daemon.impl.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * InputStream that copies the data it reads to the given
 * outputstream.
 */
public class CopyingInputStream extends FilterInputStream {
	/**
	 * Every byte handed to a caller is also written to this stream, in the order it was read.
	 */
	private final OutputStream os;
	
	/**
	 * Create new CopyingInputStream.
	 * 
	 * @param in Input stream.
	 * @param os Output stream to copy data to.
	 */
	public CopyingInputStream(InputStream in, OutputStream os) {
		super(in);
		this.os = os;
	}

	/**
	 * Close the streams.
	 */
	public void close() throws IOException {
		os.close();
		in.close();
	}

	/**
	 * Read and copy a single byte.
	 */
	public int read() throws IOException {
		try {
			int b = in.read();
			// -1 marks end of stream and is not a data byte, so nothing is copied then.
			if (b != -1) {
				os.write(b);
			}
			return b;
		}
		catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Read and copy a array of bytes.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		try {
			int n = in.read(b, off, len);
			// Only the n bytes actually read are copied, not len; n may be smaller than len.
			if (n != -1) {
				os.write(b, off, n);
			}
			return n;
		}
		catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Read and copy a array of bytes.
	 */
	public int read(byte[] b) throws IOException {
		try {
			int n = in.read(b);
			if (n != -1) {
				os.write(b, 0, n);
			}
			return n;
		}
		catch (IOException e) {
			throw e;
		}
	}
}
