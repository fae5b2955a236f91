package com.talnolio.liverebel.diff.result.impl;

import java.util.ArrayList;
import java.util.List;

import com.talnolio.liverebel.diff.result.DiffItem;
import com.talnolio.liverebel.diff.result.DiffResult;
import com.talnolio.liverebel.diff.result.Level;

public class DiffResultImpl implements DiffResult {

    private final List<DiffItem> items;
    private DiffResult reverse;

    /**
     * Without a reverse given, the result is its own reverse (as an empty result is).
     */
    public DiffResultImpl(List<DiffItem> items) {
        this.items = items;
        this.reverse = this;
    }

    public DiffResultImpl(List<DiffItem> items, List<DiffItem> reverseItems) {
        this.items = items;
        this.reverse = new DiffResultImpl(reverseItems);
        ((DiffResultImpl) reverse).reverse = this;
    }

    public Level getMaxLevel() {
        Level result = Level.NOP;
        for (DiffItem item : items) {
            result = Level.max(result, item.getMaxLevel());
        }
        return result;
    }

    public DiffResult getReverse() {
        return reverse;
    }

    public boolean isErrors() {
        return getMaxLevel() == Level.ERROR;
    }

    public boolean isWarnings() {
        return getMaxLevel() == Level.WARNING;
    }

    public boolean isChanges() {
        return !items.isEmpty();
    }

    public List<DiffItem> getItems(Level min) {
        List<DiffItem> result = new ArrayList<DiffItem>();
        for (DiffItem item : items) {
            if (min == null || item.getMaxLevel().compareTo(min) >= 0) {
                result.add(item);
            }
        }
        return result;
    }
}
