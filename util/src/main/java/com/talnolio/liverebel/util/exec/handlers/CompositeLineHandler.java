package com.talnolio.liverebel.util.exec.handlers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Passes each line to every added child in the order they were added; a child added twice gets
 * each line twice.
 */
public class CompositeLineHandler implements LineHandler {
	private final List children = new ArrayList();

	public CompositeLineHandler add(LineHandler child) {
		children.add(child);
		return this;
	}

	public void line(String line) {
		for (Iterator iter = children.iterator(); iter.hasNext();) {
			LineHandler child = (LineHandler) iter.next();
			child.line(line);
		}
	}
}
