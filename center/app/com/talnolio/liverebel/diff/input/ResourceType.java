package com.talnolio.liverebel.diff.input;

/**
 * Kinds of resources in an archive; stored by ordinal, so the order stays.
 */
public enum ResourceType {
    DIRECTORY, CLASS, ARCHIVE, RESOURCE
}
