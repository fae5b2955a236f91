package com.talnolio.liverebel.diff.input;

import java.util.Collection;

/**
 * A version to compare: its resource tree and its classes.
 */
public interface DiffVersion {

    Collection<? extends DiffResource> getRoots();

    DiffResource getResource(String path);

    DiffClass getClass(String path);
}
