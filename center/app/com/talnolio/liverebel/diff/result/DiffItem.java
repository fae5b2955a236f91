package com.talnolio.liverebel.diff.result;

import java.util.List;

/**
 * A resource or class that differs between two versions.
 */
public interface DiffItem {

    Level getMaxLevel();

    String getPath();

    /**
     * What the path is: "class", "resource", "archive" or "module".
     */
    String getElement();

    Direction getDirection();

    List<Event> getEvents();

    List<DiffItem> getChildren();
}
