package com.talnolio.liverebel.diff.result;

import java.util.List;

/**
 * The differences from an old version to a new one.
 */
public interface DiffResult {

    Level getMaxLevel();

    /**
     * The differences from the new version back to the old one.
     */
    DiffResult getReverse();

    boolean isErrors();

    boolean isWarnings();

    boolean isChanges();

    /**
     * The items at level min or above; all items when min is null.
     */
    List<DiffItem> getItems(Level min);
}
