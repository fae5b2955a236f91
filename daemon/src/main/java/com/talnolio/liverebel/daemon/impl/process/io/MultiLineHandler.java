/*
 * Fans each line out to a list of LineHandlers in the order they were added, so one stream can
 * feed several consumers. The list can be filled at construction or changed later through add and
 * remove.
 */
package com.talnolio.liverebel.daemon.impl.process.io;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Combines multiple line handler into a single instance.
 * 
 * 
 */
public class MultiLineHandler implements LineHandler {

  /**
   * Raw list of LineHandler. Duplicates are kept, so a handler added twice receives each line
   * twice.
   */
  private final List children = new ArrayList();

  public MultiLineHandler(final LineHandler[] children) {
    super();
    // A null array gives an empty handler, and OutputHelper treats an empty handler as having no
    // line consumers.
    if (children != null) {
      this.children.addAll(Arrays.asList(children));
    }
  }

  public MultiLineHandler(final List children) {
    super();
    this.children.addAll(children);
  }

  public MultiLineHandler() {
    super();
  }

  public void add(final LineHandler[] handlers) {
    if (handlers != null) {
      for (int i = 0; i < handlers.length; i++) {
        add(handlers[i]);
      }
    }
  }

  public boolean isEmpty() {
    return children.isEmpty();
  }

  public void add(final LineHandler handler) {
    children.add(handler);
  }

  /**
   * Removes only the first equal entry.
   */
  public void remove(final LineHandler handler) {
    children.remove(handler);
  }

  /**
   * Delivery runs on the caller's thread. An exception from one child stops the remaining children
   * from seeing that line.
   */
  public void line(final String line) {
    for (final Iterator it = children.iterator(); it.hasNext();) {
      final LineHandler handler = (LineHandler) it.next();
      handler.line(line);
    }
  }
}
