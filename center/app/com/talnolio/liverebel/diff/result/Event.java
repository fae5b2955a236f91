package com.talnolio.liverebel.diff.result;

/**
 * One change found in an item, with its level and, optionally, what it does to a running
 * application.
 */
public class Event {

    private final String description;
    private final Level level;
    private final String effect;

    public Event(String description, Level level, String effect) {
        this.description = description;
        this.level = level;
        this.effect = effect;
    }

    public String getDescription() {
        return description;
    }

    public Level getLevel() {
        return level;
    }

    public String getEffect() {
        return effect;
    }
}
