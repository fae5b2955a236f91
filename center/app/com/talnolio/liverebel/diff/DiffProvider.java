package com.talnolio.liverebel.diff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.talnolio.liverebel.diff.input.DiffClass;
import com.talnolio.liverebel.diff.input.DiffResource;
import com.talnolio.liverebel.diff.input.DiffVersion;
import com.talnolio.liverebel.diff.result.DiffItem;
import com.talnolio.liverebel.diff.result.DiffResult;
import com.talnolio.liverebel.diff.result.Direction;
import com.talnolio.liverebel.diff.result.Level;
import com.talnolio.liverebel.diff.result.impl.DiffItemImpl;
import com.talnolio.liverebel.diff.result.impl.DiffResultImpl;

/**
 * Compares two versions resource by resource. Changed, added and removed resources are INFO, as
 * are added classes, fields and methods and changed method bodies: a hot patch applies them. A
 * removed class, field or method, or a changed library that is not managed, is a WARNING: running
 * code that uses it may fail. A changed class hierarchy or an added or removed module is an ERROR,
 * which needs a restart. Directories and managed archives have no items of their own: their
 * entries do.
 */
public class DiffProvider {

    private static final String RESTART = "needs a restart";
    private static final String MAY_FAIL = "code that uses it fails";

    public static DiffResult process(DiffVersion oldVersion, DiffVersion newVersion) throws DiffException {
        Map<String, DiffResource> oldResources = collect(oldVersion.getRoots(), new TreeMap<String, DiffResource>());
        Map<String, DiffResource> newResources = collect(newVersion.getRoots(), new TreeMap<String, DiffResource>());
        try {
            return new DiffResultImpl(compare(oldVersion, oldResources, newVersion, newResources),
                    compare(newVersion, newResources, oldVersion, oldResources));
        } catch (RuntimeException e) {
            throw new DiffException("Could not compare the versions: " + e.getMessage(), e);
        }
    }

    private static Map<String, DiffResource> collect(Collection<? extends DiffResource> resources, Map<String, DiffResource> result) {
        for (DiffResource resource : resources) {
            result.put(resource.getFullPath(), resource);
            collect(resource.getChildren(), result);
        }
        return result;
    }

    private static List<DiffItem> compare(DiffVersion oldVersion, Map<String, DiffResource> oldResources, DiffVersion newVersion,
            Map<String, DiffResource> newResources) {
        Set<String> paths = new TreeSet<String>(oldResources.keySet());
        paths.addAll(newResources.keySet());
        List<DiffItem> result = new ArrayList<DiffItem>();
        for (String path : paths) {
            DiffResource oldResource = oldResources.get(path);
            DiffResource newResource = newResources.get(path);
            DiffItemImpl item;
            if (oldResource == null) {
                item = added(newResource);
            } else if (newResource == null) {
                item = removed(oldResource);
            } else if (oldResource.isDirectory() || isManagedArchive(oldResource) && isManagedArchive(newResource) || same(oldResource, newResource)) {
                item = null;
            } else if (oldResource.isClass() && newResource.isClass()) {
                item = changedClass(path, oldVersion.getClass(path), newVersion.getClass(path));
            } else {
                item = new DiffItemImpl(path, element(newResource), Direction.CHANGED);
                if (newResource.isArchive()) {
                    item.addEvent("Library changed", Level.WARNING, "its classes are not updated");
                } else {
                    item.addEvent("Resource changed", Level.INFO, null);
                }
            }
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    private static boolean isManagedArchive(DiffResource resource) {
        return resource.isArchive() && resource.isManaged();
    }

    private static boolean same(DiffResource a, DiffResource b) {
        if (a.getSize() == b.getSize() && a.getCrc() == b.getCrc()) {
            return true;
        }
        return a.getType() == b.getType() && a.contentEquals(b);
    }

    private static String element(DiffResource resource) {
        if (resource.isModule()) {
            return "module";
        }
        return resource.isClass() ? "class" : resource.isArchive() ? "archive" : "resource";
    }

    private static DiffItemImpl added(DiffResource resource) {
        if (resource.isDirectory() || isManagedArchive(resource) && !resource.isModule()) {
            return null;
        }
        DiffItemImpl item = new DiffItemImpl(resource.getFullPath(), element(resource), Direction.ADDED);
        if (resource.isModule()) {
            return item.addEvent("Module added", Level.ERROR, RESTART);
        }
        return item.addEvent(resource.isClass() ? "Class added" : "Resource added", Level.INFO, null);
    }

    private static DiffItemImpl removed(DiffResource resource) {
        if (resource.isDirectory() || isManagedArchive(resource) && !resource.isModule()) {
            return null;
        }
        DiffItemImpl item = new DiffItemImpl(resource.getFullPath(), element(resource), Direction.REMOVED);
        if (resource.isModule()) {
            return item.addEvent("Module removed", Level.ERROR, RESTART);
        } else if (resource.isClass()) {
            return item.addEvent("Class removed", Level.WARNING, MAY_FAIL);
        } else if (resource.isArchive()) {
            return item.addEvent("Library removed", Level.WARNING, MAY_FAIL);
        }
        return item.addEvent("Resource removed", Level.INFO, null);
    }

    private static DiffItemImpl changedClass(String path, DiffClass oldClass, DiffClass newClass) {
        DiffItemImpl item = new DiffItemImpl(path, "class", Direction.CHANGED);
        if (!String.valueOf(oldClass.getSuperName()).equals(String.valueOf(newClass.getSuperName()))) {
            item.addEvent(String.format("Superclass changed from %s to %s", oldClass.getSuperName(), newClass.getSuperName()), Level.ERROR, RESTART);
        }
        members(item, "Interface", oldClass.getInterfaces(), newClass.getInterfaces(), Level.ERROR, Level.ERROR, RESTART);
        members(item, "Field", oldClass.getFields(), newClass.getFields(), Level.INFO, Level.WARNING, MAY_FAIL);
        members(item, "Method", oldClass.getMethods(), newClass.getMethods(), Level.INFO, Level.WARNING, MAY_FAIL);
        if (item.getEvents().isEmpty()) {
            item.addEvent("Method bodies changed", Level.INFO, null);
        }
        return item;
    }

    private static void members(DiffItemImpl item, String kind, Set<String> oldMembers, Set<String> newMembers, Level added,
            Level removed, String removedEffect) {
        for (String member : newMembers) {
            if (!oldMembers.contains(member)) {
                item.addEvent(String.format("%s %s added", kind, member), added, added == Level.ERROR ? removedEffect : null);
            }
        }
        for (String member : oldMembers) {
            if (!newMembers.contains(member)) {
                item.addEvent(String.format("%s %s removed", kind, member), removed, removedEffect);
            }
        }
    }
}
