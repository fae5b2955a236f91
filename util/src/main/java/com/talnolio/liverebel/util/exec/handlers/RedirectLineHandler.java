package com.talnolio.liverebel.util.exec.handlers;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Writes each line with println to the wrapped writer, prefixed by a fixed string; the Writer
 * constructor uses an empty prefix.
 */
public class RedirectLineHandler implements LineHandler {

	private final String prefix;
	private final PrintWriter out;

	public RedirectLineHandler(Writer out) {
		this("", new PrintWriter(out));
	}

	public RedirectLineHandler(String prefix, PrintWriter out) {
		this.prefix = prefix;
		this.out = out;
	}

	public void line(String line) {
		out.println(prefix + line);
	}
}
