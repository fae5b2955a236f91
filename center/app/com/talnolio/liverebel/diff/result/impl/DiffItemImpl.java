package com.talnolio.liverebel.diff.result.impl;

import java.util.ArrayList;
import java.util.List;

import com.talnolio.liverebel.diff.result.DiffItem;
import com.talnolio.liverebel.diff.result.Direction;
import com.talnolio.liverebel.diff.result.Event;
import com.talnolio.liverebel.diff.result.Level;

public class DiffItemImpl implements DiffItem {

    private final String path;
    private final String element;
    private final Direction direction;
    private final List<Event> events = new ArrayList<Event>();

    public DiffItemImpl(String path, String element, Direction direction) {
        this.path = path;
        this.element = element;
        this.direction = direction;
    }

    public DiffItemImpl addEvent(String description, Level level, String effect) {
        events.add(new Event(description, level, effect));
        return this;
    }

    public Level getMaxLevel() {
        Level result = Level.NOP;
        for (Event event : events) {
            result = Level.max(result, event.getLevel());
        }
        return result;
    }

    public String getPath() {
        return path;
    }

    public String getElement() {
        return element;
    }

    public Direction getDirection() {
        return direction;
    }

    public List<Event> getEvents() {
        return events;
    }

    public List<DiffItem> getChildren() {
        return null;
    }

    /**
     * Stays the same for the same change, so comments on an item find it again.
     */
    @Override
    public int hashCode() {
        return (path + ' ' + element + ' ' + direction).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DiffItemImpl)) {
            return false;
        }
        DiffItemImpl other = (DiffItemImpl) obj;
        return path.equals(other.path) && element.equals(other.element) && direction == other.direction;
    }
}
