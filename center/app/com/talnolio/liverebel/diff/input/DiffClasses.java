package com.talnolio.liverebel.diff.input;

/**
 * The classes of a version, by the full path of their class files.
 */
public interface DiffClasses {

    DiffClass getClass(String path);
}
