package com.talnolio.liverebel.diff.input;

import java.util.Collection;
import java.util.Date;

/**
 * One entry of a version's archive tree.
 */
public interface DiffResource {

    String getFullPath();

    String getName();

    long getSize();

    long getCrc();

    ResourceType getType();

    boolean isDirectory();

    boolean isArchive();

    boolean isClass();

    boolean isModule();

    /**
     * Whether an archive's entries are in the tree as its children.
     */
    boolean isManaged();

    Collection<? extends DiffResource> getChildren();

    byte[] getContent();

    boolean contentEquals(DiffResource resource);

    Date getLastModified();

    int getLevel();
}
