package com.talnolio.liverebel.diff.result;

public enum Direction {
    ADDED, REMOVED, CHANGED
}
